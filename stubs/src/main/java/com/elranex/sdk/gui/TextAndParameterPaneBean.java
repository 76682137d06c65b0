// Stand-in for the host's text pane of text runs and parameter references (a reference shows as its path, in blue).
package com.elranex.sdk.gui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class TextAndParameterPaneBean extends JTextPane {
    /** The style of a text run and of a parameter reference, as getTextStyles gives them. */
    public static final String STYLE_TEXT = "text";
    public static final String STYLE_PARAMETER = "parameter";
    private static final String REFERENCE = "parameterReference";

    /** Inserts text at the caret. */
    public void insertText(String text) {
        insert(text, false);
    }

    /** Inserts a reference to the parameter at that path at the caret. */
    public void insertParameter(String path) {
        insert(path, true);
    }

    private void insert(String s, boolean parameter) {
        SimpleAttributeSet a = new SimpleAttributeSet();
        if (parameter) {
            StyleConstants.setForeground(a, Color.BLUE);
            StyleConstants.setBold(a, true);
            // each reference a run of its own, even beside one of the same path
            a.addAttribute(REFERENCE, new Object());
        }
        int pos = Math.min(getCaretPosition(), getDocument().getLength());
        try {
            getDocument().insertString(pos, s, a);
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
        setCaretPosition(pos + s.length());
    }

    /** Typed text is plain text, also right after a reference. */
    @Override
    public void replaceSelection(String content) {
        getInputAttributes().removeAttributes(getInputAttributes());
        super.replaceSelection(content);
    }

    /** The runs in order: each text run (text between references) and each reference's path. */
    public String[] getTextStrings() {
        return runs(true);
    }

    /** The style of each run of getTextStrings: "text" or "parameter". */
    public String[] getTextStyles() {
        return runs(false);
    }

    private String[] runs(boolean strings) {
        StyledDocument doc = getStyledDocument();
        List<String> texts = new ArrayList<>();
        List<String> styles = new ArrayList<>();
        boolean lastText = false;
        try {
            for (int pos = 0; pos < doc.getLength();) {
                Element e = doc.getCharacterElement(pos);
                int end = Math.min(e.getEndOffset(), doc.getLength());
                String s = doc.getText(pos, end - pos);
                boolean text = e.getAttributes().getAttribute(REFERENCE) == null;
                if (text && lastText) {
                    texts.set(texts.size() - 1, texts.get(texts.size() - 1) + s);
                } else {
                    texts.add(s);
                    styles.add(text ? STYLE_TEXT : STYLE_PARAMETER);
                }
                lastText = text;
                pos = end;
            }
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
        return (strings ? texts : styles).toArray(new String[0]);
    }

    /** Appends the runs: a "parameter" run as a reference, any other as text. */
    public void setText(String[] strings, String[] styles) {
        setCaretPosition(getDocument().getLength());
        for (int i = 0; strings != null && i < strings.length; i++) {
            insert(strings[i], STYLE_PARAMETER.equals(styles[i]));
        }
    }

    /** The text with each reference written as %::path::%. */
    public String getString() {
        String[] strings = getTextStrings();
        String[] styles = getTextStyles();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strings.length; i++) {
            sb.append(STYLE_PARAMETER.equals(styles[i]) ? "%::" + strings[i] + "::%" : strings[i]);
        }
        return sb.toString();
    }

    /** Replaces the content with the text, each %::path::% in it becoming a reference. */
    public void setString(String text) {
        clear();
        java.util.regex.Matcher m = com.elranex.sdk.vars.FileUtil.PARAMETER_REFERENCE.matcher(text == null ? "" : text);
        int last = 0;
        while (m.find()) {
            insert(text.substring(last, m.start()), false);
            insert(m.group(1), true);
            last = m.end();
        }
        insert(text == null ? "" : text.substring(last), false);
    }

    /** Removes all text and references. */
    public void clear() {
        setText("");
    }
}
