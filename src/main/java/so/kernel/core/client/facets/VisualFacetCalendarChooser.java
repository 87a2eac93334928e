package so.kernel.core.client.facets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleState;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

import so.i18n.DateFormatFactory;
import so.kernel.client.FormatDictionary;
import so.kernel.client.swing.calendar.CalendarChooser;
import so.kernel.client.swing.calendar.CalendarComboBoxModel;
import so.kernel.core.Data;
import so.swing.KPopupBox;
import so.swing.i18n.format.DateFormatProxy;
import so.swing.value.CalendarValue;

/**
 * Visualização via <code>KPopupBox</code> para o tipo <code>Date</code>
 * 
 */

public class VisualFacetCalendarChooser extends AbstractVisualFacet<KPopupBox> implements LabelFormatterFacet {
	/**
	 * Formatador para valor lido e escrito na <code>component</code>.
	 */
    protected DateFormatProxy formatter;

	/**
	 * Listener para ações de usuário. Atualiza <code>data</code>
	 */
	protected ActionListener actionHandler = new ActionHandler();

    /* VARIÁVEIS PARA ACESSIBILIDADE */
	/**
	 * Listener de acessibilidade para mudanças de foco
	 */
	protected PropertyChangeListener accessibleContextListener;

    /**
     * A style of -1 leaves that part out. Both -1 throws IllegalArgumentException, one set gives a
     * date-only or time-only format, and both set give a date-time format.
     */
    private static DateFormatProxy createFormatter(final int dateStyle, final int timeStyle, final Locale locale) {
		// -1 indica estilo ausente
		if (dateStyle == -1 && timeStyle == -1) {
			throw new IllegalArgumentException("Invalid argument in " + VisualFacetCalendarChooser.class + "!");
		}
		final DateFormatProxy format;
		if (dateStyle == -1 || timeStyle == -1) {			
			if (dateStyle != -1) {
				format = DateFormatProxy.getDateInstance(dateStyle, locale);
			} else {
				format = DateFormatProxy.getTimeInstance(timeStyle, locale);
			}
		} else {
			format = DateFormatProxy.getDateTimeInstance(dateStyle, timeStyle, locale);
		}
		return format;
	}

    private CalendarComboBoxModel model;

    /**
	 * @param data event source.
	 * @param component visual component.
	 */
	public VisualFacetCalendarChooser(final Data data, final KPopupBox component, final DateFormatProxy formatter) {
       super(data, component);

        // A date-only formatter is cloned; any other formatter is used as passed in.
        if(DateFormatFactory.isOnlyDatePattern(formatter.getDateFormat().toPattern())) {
            this.formatter = (DateFormatProxy)formatter.clone();
        } else {
            this.formatter = formatter;
        }
        // The model and popup editor are set before updateComponent, which selects an item on the
        // popup box.
        this.model = new CalendarComboBoxModel(this.formatter);
        component.setModel(this.model);
        final CalendarValue _value = (CalendarValue)this.model.getSelectedItem();
        component.setPopupEditor(new CalendarChooser(_value));
		
		initImputMap(component);
		initActionMap(component);
		final Object value = getValue();
		if (value != null) {
			updateComponent(data.getContent());
		}
		
		// The listener is added last, so the initial selection is not written back into data
		// through updateData.
		component.addActionListener(this.actionHandler);
	}

	public VisualFacetCalendarChooser(final Data data, final KPopupBox component, final int dateStyle, final int timeStyle) {
		this(data, component, dateStyle, timeStyle, null);
	}
	
	public VisualFacetCalendarChooser(final Data data, final KPopupBox component, final int dateStyle, final int timeStyle, 
                                final Locale locale) {
        this(data, component, VisualFacetCalendarChooser.createFormatter(dateStyle, timeStyle, locale));
	}

	/**
	 * Construtor
	 * @param data event source
	 * @param component visual component
	 */
	public VisualFacetCalendarChooser(final Data data, final KPopupBox component) {
        // Medium date style with no time part.
        this(data, component, DateFormat.MEDIUM, -1);
	}

	/**
	 * Construtor
	 * @param data event source
	 * @param component visual component
	 * @param pattern formato baseado no pattern de <code>SimpleDataFormat</code>
	 */
	public VisualFacetCalendarChooser(final Data data, final KPopupBox component, final String pattern, final Locale locale) {
        this(data, component, new DateFormatProxy(pattern, locale));
	}

	/**
	 * Construtor
	 * @param pattern formato baseado no pattern de <code>SimpleDataFormat</code>
	 */
	public VisualFacetCalendarChooser(final Data data, final KPopupBox component, final String pattern) {
        this(data, component, pattern, true);
	}
	
	/**
	 * Construtor
	 * @param format formato baseado no pattern de <code>SimpleDataFormat</code>
	 * @param fixed define se uma nova instância de formatador deve ser usada
	 */
	public VisualFacetCalendarChooser(final Data data, final KPopupBox component, final String format, final boolean fixed) {
		// A fixed format builds a new formatter; otherwise the one from FormatDictionary is used.
		this(data, component, fixed ?
				new DateFormatProxy(format) :
				(DateFormatProxy) FormatDictionary.getInstance().getDateFormat(format));
	}

	/**
	 * Method <code>setFormatter</code>
	 * Sets the formatter.
	 * 
	 * @param formatter The new formatter.
	 */
	public void setFormatter(DateFormatProxy formatter) {
		// Rebuilds the model and popup editor from the new formatter. Unlike the constructor, it
		// never clones.
		this.formatter = formatter;
        this.model = new CalendarComboBoxModel(this.formatter);
        component.setModel(this.model);
        final CalendarValue _value = (CalendarValue)this.model.getSelectedItem();
        component.setPopupEditor(new CalendarChooser(_value));
    }

	/**
	 * Method <code>toPattern</code>
	 * Returns the formatter pattern.
	 * 
	 * @return The formatter pattern.
	 */
	public String toPattern() {
		return formatter.toPattern();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void formatLabel(final JLabel label, final Object content) {
		// Dates are formatted, other values go through String.valueOf, and null shows an empty
		// label.
		if (content instanceof Date) { // E se for Number?
			label.setText(formatter.format(content));
		} else if (content != null) {
			label.setText(String.valueOf(content));
		} else {
			label.setText("");
		}
	}

	/**	 
	 *  @return the format for current DateFormat
	 */
	public DateFormatProxy getFormat() {
		return formatter;
	}

	/**
	 * Method <code>initImputMap</code>
	 * Defini uma imput map customizado.
	 * @param comp the component to have the inputmap defined. 
	 */
	protected void initImputMap(final JComponent comp) {
		final InputMap km = comp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// Alt+D runs "set_today" while any descendant has focus. It must match the keystroke in
		// resetImputMap and the key in initActionMap.
		km.put(KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.ALT_MASK), "set_today");
	}

	/**
	 * Method <code>initActionMap</code>
	 * Defini uma action map customizado.
	 * @param comp the component to have the actionmap defined.
	 */
	protected void initActionMap(final JComponent comp) {
		final ActionMap am = comp.getActionMap();
		am.put("set_today", new TodayAction(this));
	}

	/**
	 * Method <code>resetImputMap</code>
	 * Remove a imput map customizado previamente inserido.
	 * @param comp the current component of Visual Facet
	 */
	protected void resetImputMap(final JComponent comp) {
		final InputMap km = comp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		km.remove(KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.ALT_MASK));
	}

	/**
	 * Method <code>resetActionMap</code>
	 * Remove a action map customizado previamente inserido.
	 * @param comp the current component of Visual Facet
	 */
	protected void resetActionMap(final JComponent comp) {
		final ActionMap am = comp.getActionMap();
		am.remove("set_today");
	}


  @Override
	public void updateComponent(final Object value) {
		// Date, Calendar and String go straight to the popup. Any other type is logged, data is
		// set to the current date, and the selection is cleared.
		if (value == null) {
			component.setSelectedItem(null);
		} else if (value instanceof Date || value instanceof Calendar || value instanceof String) {
			component.setSelectedItem(value);
		} else { // Não é uma data
            Logger.getLogger(VisualFacetCalendarChooser.class.getName()).log(Level.WARNING,
                    "VisualFacetdate.setComponent Error -> value is not expected type \"Date\"");
			setValue(new Date());
            component.setSelectedItem(null);
        }
	}

	@Override
	public String typeVerification(Object value) {
		return (value == null || value instanceof Date || value instanceof Calendar || value instanceof String) ? null :
			"VisualFacetJDate.typeVerification Error -> value is not expected type \"Date\"";
	}

	@Override
	protected void updateData() {
        Object obj = component.getSelectedItem();
        // The popup may yield a CalendarValue, which is unwrapped to its date before it is stored.
        if(obj instanceof CalendarValue){
            obj = ((CalendarValue)obj).getDate();
        }
        setValue(obj);
    }
	
	@Override
	public synchronized void setValue(Object value) {
		Object oldValue = getValue();
		// Keeps a Timestamp value a Timestamp: a Date or Calendar becomes a Timestamp with the
		// same millis. Example: a Date at 1000 ms becomes Timestamp(1000). Null and other types
		// pass through.
		if (value != null && oldValue instanceof Timestamp) {
			if (value instanceof Date) {
				long time = ((Date) value).getTime();
				value = new Timestamp(time);
			} else if (value instanceof Calendar) {
				Calendar calendar = (Calendar) value;
				long time = calendar.getTime().getTime();
				value = new Timestamp(time);
			}
		}
		super.setValue(value);
	}

    @Override
    public Object defaultValue() {
        return null;
    }

    @Override
	public void uninstallFacet() {
		// Detaches listeners and key bindings, leaves an empty model and no editor, then clears
		// the fields. toPattern and formatLabel cannot be used after this.
		super.uninstallFacet();
		component.removeActionListener(this.actionHandler);

		if (accessibleContextListener != null) {
			final AccessibleContext ac = component.getAccessibleContext();
			if (ac != null) {
				ac.removePropertyChangeListener(this.accessibleContextListener);
			}
		}

		resetActionMap(component);
		resetImputMap(component);
		
        component.setModel(new DefaultComboBoxModel<>());
        component.setPopupEditor(null);
		
		// Help the gc.
		accessibleContextListener = null;
		actionHandler = null;
		formatter = null;
        model = null;
    }

	/**
	 * Method <code>initChBgFocusListener</code>
	 * Itens acessibilidade.
	 */
	@Override
	protected void initChBgFocusListener() {
		// A subclass can return null from createAccessibleListener to attach nothing.
		accessibleContextListener = createAccessibleListener(); 
		if (accessibleContextListener != null) {
			final AccessibleContext ac = component.getAccessibleContext();
			if (ac != null) { 
				ac.addPropertyChangeListener(accessibleContextListener);
			}
		}
	}
	
	/**
	 * Method <code>createAccessibleListener</code>
	 * Método para criar o listener de acessibilidade. Pode ser sobreposto para criar outros listener.
	 * Item acessibilidade.
	 */
	protected PropertyChangeListener createAccessibleListener() {
		return new AccessibleHandler();
	}
	
	/**
	 * Method <code>focusChanged</code>
	 * Item acessibilidade. 
	 * @param b se true, componente adquiriu o foco, senão, componente perdeu o foco.
	 */
	private void focusChanged(final boolean b) {
		if (b) {
			focusGained();
		} else {
			focusLost();
		}
	}

	/* Handlers */	
	protected class ActionHandler implements ActionListener {
		
		@Override
		public void actionPerformed(final ActionEvent e) {
			updateData();
		}
	}
	
	protected class AccessibleHandler implements PropertyChangeListener {
		
		@Override
		public void propertyChange(final PropertyChangeEvent evt) {
			final String cmd = evt.getPropertyName();
			final Object oldV = evt.getOldValue();
			final Object newV = evt.getNewValue();
			if ("AccessibleState".equals(cmd)) { 
				// Only reacts when FOCUSED enters or leaves the state set. A new value of FOCUSED
				// means focus was gained.
				if (AccessibleState.FOCUSED.equals(oldV) || AccessibleState.FOCUSED.equals(newV)) {
					focusChanged(AccessibleState.FOCUSED.equals(newV));
				}
			}
		}
	}

	/* Classes para ações */

	protected static class TodayAction extends AbstractAction {
		
		private static final long serialVersionUID = 4541466891316559830L;
		
		/**
		 * Not serialized with the action.
		 */
		private final transient VisualFacetCalendarChooser facet;
		
		public TodayAction(final VisualFacetCalendarChooser facet){
			super("set_today");
			this.facet = facet;
		}
		
		@Override
		public void actionPerformed(final ActionEvent e) {
            // Goes through setValue, so a Timestamp is stored when the current value is a
            // Timestamp.
            this.facet.setValue(new Date());
        }
	}
}
