// Stand-in for the host's document open in the word processor (a Word document driven by COM), on Apache POI (.docx, .docm): bookmarks, saving, copies.
package com.elranex.common.mstools.word;

import com.elranex.common.mstools.utils.MSOfficeException;
import com.elranex.common.mstools.utils.Macro;
import com.elranex.sdk.vars.FileValueType;
import com.elranex.sdk.vars.ScalarVariable;
import com.elranex.sdk.vars.Variable;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.xml.namespace.QName;

import org.apache.poi.common.usermodel.PictureType;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;

/**
 * The stand-in has no window: its selection, where new bookmarks go, is a new paragraph at the end of
 * the document, and a bookmark added there is saved to the file at once (as the user would save it).
 */
public class WordDocument {
    private static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
    private static final QName RUN = new QName(W, "r");
    private static final QName BOOKMARK_END = new QName(W, "bookmarkEnd");
    private static final QName ID = new QName(W, "id");

    static {
        // POI logs through the Log4j API: its simple logger (errors only), rather than a warning that no logger is set up
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
    }

    private final File file;
    private final String key;
    private final WordApplication word;
    private final XWPFDocument doc;
    private boolean active = true;
    private boolean saved = true;
    private int closeOption;

    /** Opens the document file, or a new document when the file is null. */
    public WordDocument(File file, String key, WordApplication word) {
        this.file = file;
        this.key = key;
        this.word = word;
        if (file == null) {
            doc = new XWPFDocument();
        } else {
            try (InputStream in = new FileInputStream(file)) {
                doc = new XWPFDocument(in);
            } catch (Exception e) {
                throw new MSOfficeException(e, "Cannot open " + file
                        + " (the stand-in opens .docx and .docm documents): " + e.getMessage());
            }
        }
        word.opened(this);
    }

    public String getKey() {
        return key;
    }

    public File getDocumentFile() {
        return file;
    }

    public boolean isActive() {
        return active;
    }

    public int getCloseOption() {
        return closeOption;
    }

    public void setCloseOption(int closeOption) {
        this.closeOption = closeOption;
    }

    /** Marks the document as having no changes to save (or some). */
    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    /** Brings the document to the front and lets its macros run; the stand-in shows none. */
    public void activateContent() {
    }

    public void activateSelection() {
    }

    /** Colours mapped text in the window; the stand-in has no window. */
    public void setFontColorForContent() {
    }

    public void setFontColorForSelection(boolean table) {
    }

    /** The selection moves on after an insert; the stand-in's selection is always a new paragraph at the end. */
    public void modifySelection() {
    }

    public void moveDownSelection() {
    }

    /** The number of table cells selected: the stand-in's selection is never in a table. */
    public int getCellCount() {
        return 0;
    }

    public int[] getNumberOfRowsAndColumnsForItem(int item) {
        throw new MSOfficeException("No table cells are selected");
    }

    public void getRangesForCells() {
        throw new MSOfficeException("No table cells are selected");
    }

    public void selectRange(int cell) {
        throw new MSOfficeException("No table cells are selected");
    }

    // ---- bookmarks

    public boolean bookmarkExists(String name) {
        return findBookmark(name) != null;
    }

    /**
     * Inserts the text at the selection as a new bookmark (after "text = " when asked) and saves the
     * document.
     */
    public void addBookmark(String text, String bookmarkName, boolean insertName, boolean table) {
        XWPFParagraph p = doc.createParagraph();
        if (insertName) {
            p.createRun().setText(text + " = ");
        }
        BigInteger id = BigInteger.ZERO;
        for (XmlObject o : doc.getDocument().selectPath("declare namespace w='" + W + "' .//w:bookmarkStart")) {
            BigInteger used = ((CTBookmark) o).getId();
            id = used == null ? id : id.max(used.add(BigInteger.ONE));
        }
        CTBookmark start = p.getCTP().addNewBookmarkStart();
        start.setName(bookmarkName);
        start.setId(id);
        p.createRun().setText(text);
        p.getCTP().addNewBookmarkEnd().setId(id);
        saved = false;
        if (file != null) {
            saveDocToDisk();
        }
    }

    /**
     * Writes the variable's value into the bookmark, in place of its text (keeping the first run's
     * format); a File variable's image goes in as a picture.
     */
    public void redefineBookmarks(String bookmarkName, Variable var) throws Exception {
        CTBookmark start = findBookmark(bookmarkName);
        if (start == null) {
            throw new MSOfficeException("The document has no bookmark " + bookmarkName);
        }
        List<XmlObject> runs = new ArrayList<>();
        String id = start.getId() == null ? null : start.getId().toString();
        boolean ended = false;
        XmlCursor c = start.newCursor();
        c.toEndToken();
        while (!ended && c.toNextToken() != XmlCursor.TokenType.ENDDOC) {
            if (!c.isStart()) {
                continue;
            }
            ended = c.getName().equals(BOOKMARK_END) && java.util.Objects.equals(id, c.getAttributeText(ID));
            if (c.getName().equals(RUN)) {
                runs.add(c.getObject());
                c.toEndToken();
            }
        }
        c.dispose();
        if (!ended) {
            throw new MSOfficeException("The document's bookmark " + bookmarkName + " has no end");
        }
        if (runs.isEmpty()) {
            c = start.newCursor();
            c.toEndToken();
            c.toNextToken();
            c.beginElement(RUN);
            c.toParent();
            runs.add(c.getObject());
            c.dispose();
        }
        CTR run = (CTR) runs.get(0);
        for (XmlObject o : runs.subList(1, runs.size())) {
            remove(o);
        }
        List<XmlObject> content = new ArrayList<>();
        c = run.newCursor();
        for (boolean more = c.toFirstChild(); more; more = c.toNextSibling()) {
            if (!c.getName().getLocalPart().equals("rPr")) {
                content.add(c.getObject());
            }
        }
        c.dispose();
        for (XmlObject o : content) {
            remove(o);
        }
        Object value = ((ScalarVariable) var).getValueObj();
        if (value instanceof FileValueType) {
            File image = ((FileValueType) value).getLocalFile();
            BufferedImage img = ImageIO.read(image);
            String ext = image.getName().substring(image.getName().lastIndexOf('.') + 1).toUpperCase();
            XWPFRun r = new XWPFRun(run, new XWPFParagraph((CTP) parentOf(run), doc));
            try (InputStream in = new FileInputStream(image)) {
                r.addPicture(in, PictureType.valueOf(ext.equals("JPG") ? "JPEG" : ext), image.getName(),
                        Units.pixelToEMU(img.getWidth()), Units.pixelToEMU(img.getHeight()));
            }
        } else {
            CTText t = run.addNewT();
            t.setStringValue(((ScalarVariable) var).getValueObj().getAsString());
            c = t.newCursor();
            c.setAttributeText(new QName("http://www.w3.org/XML/1998/namespace", "space"), "preserve");
            c.dispose();
        }
        saved = false;
    }

    /** Fields that show bookmarks are brought up to date by the word processor; the stand-in's bookmarks keep their text. */
    public void updateBookmarks() {
    }

    private CTBookmark findBookmark(String name) {
        for (XmlObject o : doc.getDocument().selectPath("declare namespace w='" + W + "' .//w:bookmarkStart")) {
            if (name.equals(((CTBookmark) o).getName())) {
                return (CTBookmark) o;
            }
        }
        return null;
    }

    private static XmlObject parentOf(XmlObject o) {
        XmlCursor c = o.newCursor();
        c.toParent();
        XmlObject parent = c.getObject();
        c.dispose();
        return parent;
    }

    private static void remove(XmlObject o) {
        XmlCursor c = o.newCursor();
        c.removeXml();
        c.dispose();
    }

    // ---- macros

    /** The public Sub and Function procedures of the document (a .docm)'s macro modules. */
    public Vector<Object> macroSetup() {
        return Macro.readMacros(file);
    }

    // ---- saving and closing

    /** Saves the document to its file. */
    public void saveDocToDisk() {
        if (file == null) {
            throw new MSOfficeException("The new document has no file yet");
        }
        saveCopyAs(file.getAbsolutePath());
        saved = true;
    }

    /** Saves a copy of the document under the path. */
    public void saveCopyAs(String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            doc.write(out);
        } catch (Exception e) {
            throw new MSOfficeException(e, "Cannot save the document as " + path + ": " + e.getMessage());
        }
    }

    /** Closes the document, saving its changes first if asked; null, or what went wrong. */
    public String closeDocument(boolean saveChanges) {
        if (!active) {
            return null;
        }
        String error = null;
        try {
            if (saveChanges && !saved) {
                saveDocToDisk();
            }
            doc.close();
        } catch (Exception e) {
            error = e.getMessage();
        }
        active = false;
        word.closed(this);
        return error;
    }

    /** Ends the word processor that holds the document. */
    public void quit() {
        word.quit();
    }
}
