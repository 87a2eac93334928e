package so.kernel.core.client.facets;

import javax.swing.JLabel;

/**
 * Интерфейс для поддержки точного форматирования меток
 *
 */
public interface LabelFormatterFacet {
    /**
     * Изменяет лэйбл: задаёт новый текст и, возможно, новые стили
     * @param label
     * @param value
     */
    void formatLabel(JLabel label, Object value);
}
