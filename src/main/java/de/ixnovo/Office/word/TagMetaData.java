package de.ixnovo.Office.word;

/**
 * Splits a tag descriptor such as "amount|0.00" into its name and its format.
 */
public class TagMetaData {

    /**
     * Splits at the first '|'. Nothing is trimmed.
     * @return {name, format}; format is null where the descriptor has none
     */
    public static String[] extractTagNameAndFormat(String descriptor) {
        int idx = descriptor.indexOf('|');
        if (idx < 0)
            return new String[]{descriptor, null};
        return new String[]{descriptor.substring(0, idx), descriptor.substring(idx + 1)};
    }
}
