package app.text2;

import java.util.List;

import app.text.PrefixedString;

/**
 * Абстракция для разбиения текста на варианты слов стратегией
 */
public interface TextSegmenter {

    /**
     * Разбивает текст на возможные варианты слов
     * @param text текст для разбиения
     * @return список возможных слов
     */
    List<String> splitWords(PrefixedString text);
}
