/*
 * Matches residents by accent- and case-insensitive name substring and exact unit. It also rejects
 * searches too broad to be useful.
 */
package br.com.selvevel.facial;

import java.text.Normalizer;
import java.util.Locale;

final class ResidentSearch {
    /**
     * NFD splits accented letters into a base letter plus combining marks, and \p{M} drops the
     * marks, so " José " becomes "jose".
     */
    private static String normalizeForSearch(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .trim();
    }

    /**
     * Both fields empty is allowed, and so is any unit. A name-only search needs at least 2
     * characters after normalization.
     */
    static void validate(String name, String unit) {
        if (normalizeForSearch(name).isEmpty() && normalizeForSearch(unit).isEmpty()) return;
        if (normalizeForSearch(unit).isEmpty() && normalizeForSearch(name).length() < 2) {
            throw new IllegalArgumentException("Digite pelo menos 2 letras do nome ou informe o apartamento.");
        }
    }

    static boolean matches(String name, String unit, String nameFilter, String unitFilter) {
        String nameQuery = normalizeForSearch(nameFilter);
        // Whitespace is removed from both sides of the unit comparison, so "Apto 12" equals
        // "apto12" but not "12".
        String unitQuery = normalizeForSearch(unitFilter).replaceAll("\\s+", "");
        return (nameQuery.isEmpty() || normalizeForSearch(name).contains(nameQuery))
                && (unitQuery.isEmpty() || normalizeForSearch(unit).replaceAll("\\s+", "").equals(unitQuery));
    }
}
