package de.ixnovo.Office.word;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

/**
 * Collects the text of all runs of a paragraph, so that a tag split by Word over several runs is
 * still found, and lists the descriptors of the tags in it.
 */
public class RunCollector {

    private final List<String> tagList = new ArrayList<>();

    /**
     * @param tagStart the mark that opens a tag, null for "${"
     * @param tagEnd   the mark that closes a tag, null for "}"
     */
    public RunCollector(XWPFParagraph paragraph, String tagStart, String tagEnd) {
        final String start = tagStart == null ? "${" : tagStart;
        final String end = tagEnd == null ? "}" : tagEnd;

        StringBuilder text = new StringBuilder();
        for (XWPFRun run : paragraph.getRuns()) {
            text.append(run.text());
        }

        int from = text.indexOf(start);
        while (from >= 0) {
            int to = text.indexOf(end, from + start.length());
            if (to < 0)
                break;
            tagList.add(text.substring(from + start.length(), to));
            from = text.indexOf(start, to + end.length());
        }
    }

    /**
     * @return the descriptor of each tag, untrimmed, in order, duplicates kept
     */
    public List<String> getTagList() {
        return tagList;
    }
}
