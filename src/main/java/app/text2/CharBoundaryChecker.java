/*
 * Declares character and span checks for finding word boundaries, separators and break characters
 * in Spanned text.
 */
package app.text2;

import android.text.Spanned;

/**
 * Определяет конечная ли это граница.
 */
public interface CharBoundaryChecker {

    boolean isSeparator(char c);

    boolean isWordSpan(Spanned spanned, int spanStart, int spanEnd);

    int findWordStart(Spanned spanned, int spanStart);

    boolean isBreakChar(char c);

    int findWordEnd(Spanned spanned, int spanEnd);
}
