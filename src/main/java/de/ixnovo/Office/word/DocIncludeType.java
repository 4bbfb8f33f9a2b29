package de.ixnovo.Office.word;

/**
 * The kind of section a {@link DocumentInclude} holds: an IF tag or a BLOCKSTART tag.
 */
public enum DocIncludeType {
    IF,
    BLOCK
}
