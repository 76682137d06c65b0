package com.elranex.component.mail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elranex.component.mail.gui.Main;
import com.elranex.component.mail.gui.Recipient;
import com.elranex.component.mail.gui.Recipients;
import com.elranex.component.mail.sdk.MailAPI;
import com.elranex.sdk.gui.TextAndParameterPaneBean;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.runtime.Job;
import com.elranex.sdk.runtime.RtException;
import com.elranex.stubs.Launcher;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Message.RecipientType;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The Mail component's jobs against a local SMTP server (JavaMail sends to port 25 of the mail-server setting). */
class MailTest {
    @RegisterExtension
    static GreenMailExtension server = new GreenMailExtension(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

    /** A Mail model with x = 3, CC = {c1@y.org, c2@y.org} and a File parameter f of data_csv.dat. */
    static DtModelManager model() throws Exception {
        // Each call makes its own temporary directory, so the model file and data file of one test
        // never collide with another's.
        File dir = Files.createTempDirectory("mail").toFile();
        File data = new File(dir, "data_csv.dat");
        // The file is written with \n line endings, but the attachment later reads back as
        // a,b\r\n1,2\r\n, so the sent text has CRLF line breaks.
        Files.writeString(data.toPath(), "a,b\n1,2\n");
        String m = new File(dir, "m.xml").getPath();
        Launcher.run("new", m, "Mail");
        Launcher.run("param", m, "Mail", "x", "Integer", "input", "3");
        Launcher.run("param", m, "Mail", "CC", "String[2]", "input", "c1@y.org,c2@y.org");
        Launcher.run("param", m, "Mail", "f", "File", "input", data.getPath());
        return Launcher.load(m);
    }

    /**
     * Callers take getComponent(0) of the opened editor as its Main panel; initEditor must come
     * before open.
     */
    static MailEditor editor(DtComponent c) throws Exception {
        MailEditor editor = new MailEditor();
        editor.initEditor(c, null);
        editor.open();
        return editor;
    }

    /**
     * Depth-first search of the AWT tree that returns the first component of the given type whose
     * button text equals text, or any such component when text is null. A non-null text casts to
     * AbstractButton, so give text only when searching for buttons, as in find(editor,
     * AbstractButton.class, "Send Now").
     */
    static <T> T find(Container in, Class<T> type, String text) {
        for (Component c : in.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
                return type.cast(c);
            }
            // Every child container is searched even when it is not of the wanted type, so a match
            // deeper in an earlier subtree wins over a later sibling.
            T t = c instanceof Container ? find((Container) c, type, text) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /**
     * Writes a scalar property straight into the component, without the editor, so a test can
     * change one setting between runs.
     */
    static void set(DtComponent c, String tag, String value) throws Exception {
        ((DtScalarVariable) c.getPropertyByTag(tag)).getValueObj().setValue(value);
    }

    static String body(MimeMessage msg) throws Exception {
        // Part 0 of the multipart message is the text body; attachments follow from index 1 on.
        return ((MimeMultipart) msg.getContent()).getBodyPart(0).getContent().toString();
    }

    /** The model filled in the editor as a user would, applied. */
    static DtModelManager edited() throws Exception {
        DtModelManager model = model();
        MailEditor editor = editor(model.getRootComponent());
        Main main = (Main) editor.getComponent(0);
        main.setAddressMailServer("127.0.0.1");
        main.setAddressFrom("a@x.org");
        main.setSubject("Run {var x}");
        // Mode 0 is a To recipient and mode 1 a Cc recipient, as the sent message shows; {var CC}
        // expands to both elements of the CC parameter.
        main.setRecipients(new ArrayList<>(List.of(new Recipient(0, "b@y.org"), new Recipient(1, "{var CC}"))));
        // insertText then insertParameter give bodyStrings ["Result: ", "x"] with styles ["text",
        // "parameter"], which the run renders as "Result: 3".
        TextAndParameterPaneBean body = find(main, TextAndParameterPaneBean.class, null);
        body.insertText("Result: ");
        body.insertParameter("x");
        // The attachment is named by its File parameter f, not by a path.
        main.setAttachments(new ArrayList<>(List.of("f")));
        // apply(false) writes the panel's values into the component properties that the reopened
        // editor and the runs read back.
        editor.apply(false);
        return model;
    }

    @Test
    void editorKeepsAllAndRunSendsOneMessage() throws Exception {
        DtModelManager model = edited();
        // A second editor on the same root shows only what apply stored in the model.
        Main main = (Main) editor(model.getRootComponent()).getComponent(0);
        assertEquals("127.0.0.1 a@x.org Run {var x}",
                main.getAddressMailServer() + " " + main.getAddressFrom() + " " + main.getSubject());
        assertEquals("b@y.org/0 {var CC}/1", ((Recipient) main.getRecipients().get(0)).getAddress() + "/"
                + ((Recipient) main.getRecipients().get(0)).getMode() + " "
                + ((Recipient) main.getRecipients().get(1)).getAddress() + "/"
                + ((Recipient) main.getRecipients().get(1)).getMode());
        assertArrayEquals(new String[] {"Result: ", "x"}, main.getBodyStrings());
        assertArrayEquals(new String[] {"text", "parameter"}, main.getBodyStyles());
        assertEquals(List.of("f"), main.getAttachments());

        // Setting Mail.x=3 turns the subject "Run {var x}" into "Run 3" and the body parameter
        // into 3, and exit code 0 means the run succeeded.
        assertEquals(0, Launcher.runModel(model, "Mail.x=3"));
        MimeMessage[] got = server.getReceivedMessages();
        assertEquals(3, got.length); // one message, delivered to each of its three recipients
        MimeMessage msg = got[0];
        assertEquals("Run 3", msg.getSubject());
        assertEquals("[a@x.org]", Arrays.toString(msg.getFrom()));
        assertEquals("[b@y.org]", Arrays.toString(msg.getRecipients(RecipientType.TO)));
        assertEquals("[c1@y.org, c2@y.org]", Arrays.toString(msg.getRecipients(RecipientType.CC)));
        assertEquals("Result: 3", body(msg));
        MimeMultipart parts = (MimeMultipart) msg.getContent();
        // The attachment's name is data.csv, not the on-disk name data_csv.dat.
        assertEquals("data.csv", parts.getBodyPart(1).getFileName());
        assertEquals("a,b\r\n1,2\r\n", new String(parts.getBodyPart(1).getInputStream().readAllBytes()));
    }

    @Test
    void blankServerFailsAndNoRecipientsOnlyWarns() throws Exception {
        DtModelManager model = edited();
        DtComponent c = model.getRootComponent();
        set(c, "addressMailServer", " ");
        Job job = new Job(Files.createTempDirectory("run").toFile());
        RtException e = assertThrows(RtException.class, () -> job.execute(c, Job.contextOf(c)));
        assertEquals("No mail server specified - not sending mail", e.getMessage());

        set(c, "addressMailServer", "127.0.0.1");
        ((DtAggregateVariable) c.getPropertyByTag("recipients")).removeAll();
        job.execute(c, Job.contextOf(c));
        assertTrue(job.getLog().getLines().contains("WARN: No recipients specified - not sending any mail"));
        assertEquals(0, server.getReceivedMessages().length);
    }

    @Test
    void handlerRenamesBodyParameterAndValidatesFrom() throws Exception {
        DtModelManager model = edited();
        DtComponent c = model.getRootComponent();
        ((DtScalarVariable) ((DtAggregateVariable) c.getPropertyByTag("bodyStyles")).getMemberByTag("style1"))
                .getValueObj().setValue("Parameter"); // a style in another case is a parameter all the same
        // Because style1 is a parameter style, renaming x to y rewrites string1 to y, and the
        // handler then reports y as used.
        c.getParameter("x").setName("y");
        DtAggregateVariable strings = (DtAggregateVariable) c.getPropertyByTag("bodyStrings");
        assertEquals("y", ((DtScalarVariable) strings.getMemberByTag("string1")).getValueObj().getAsString());
        assertTrue(c.getHandler().getUsedParameters().contains("y"));
        assertEquals(0, Launcher.runModel(model, "Mail.y=3"));
        assertEquals("Result: 3", body(server.getReceivedMessages()[0]));
        assertEquals("[]", Launcher.validate(model).toString());

        set(c, "addressFrom", "");
        assertEquals("[WARNING Mail: Mail: No 'From' address provided]", Launcher.validate(model).toString());
    }

    @Test
    void apiAndSendNowReachTheServer() throws Exception {
        DtModelManager model = edited();
        DtComponent c = model.getRootComponent();
        MailAPI api = (MailAPI) c.getAPI();
        api.setTo("x@b.c"); // replaces the To recipient b@y.org; the Cc recipient stays
        // getTo lists the Cc entry first, then the new To address.
        assertEquals("{var CC}, x@b.c", api.getTo());
        api.setTo("");
        api.setTo("old@b.c");
        api.setTo("a@b.c, d@e.f"); // replaces old@b.c
        // After setTo(""), the {var CC} entry no longer shows, so an empty string clears all
        // recipients and not only the To entry.
        assertEquals("a@b.c, d@e.f", api.getTo());
        api.setSubject("Hello");
        api.setMessageBody("Body text");
        api.apply();
        DtAggregateVariable recipients = (DtAggregateVariable) c.getPropertyByTag("recipients");
        assertEquals(2, recipients.getMemberList().size());
        api.send();
        MimeMessage[] got = server.getReceivedMessages();
        // One message with two recipients arrives as two copies.
        assertEquals(2, got.length);
        assertEquals("Hello", got[0].getSubject());
        assertEquals("Body text", body(got[0]));

        // Send Now sends what the editor shows (design-time values, symbols as they are)
        set(c, "subject", "Design {var x}");
        find(editor(c), AbstractButton.class, "Send Now").doClick();
        List<String> sent = new ArrayList<>();
        for (MimeMessage msg : server.getReceivedMessages()) {
            sent.add(msg.getSubject() + ": " + body(msg));
        }
        // The order of received messages is not relied on, so the subjects are sorted before
        // comparing: two copies from api.send and two from Send Now.
        sent.sort(null);
        assertEquals("[Design {var x}: Body text, Design {var x}: Body text, Hello: Body text, Hello: Body text]",
                sent.toString());
    }

    @Test
    void attachmentHeldInTheModelIsSentByTheApiAndSendNow() throws Exception {
        DtComponent c = edited().getRootComponent();
        File report = new File(Files.createTempDirectory("mail").toFile(), "report.txt");
        Files.writeString(report.toPath(), "held in the model");
        MailAPI api = (MailAPI) c.getAPI();
        api.setTo("");
        api.setTo("a@b.c");
        api.addAttachment(report);
        api.send();
        api.apply(); // the component gets the attachment's File parameter, its bytes held in the model
        find(editor(c), AbstractButton.class, "Send Now").doClick();
        MimeMessage[] got = server.getReceivedMessages();
        assertEquals(2, got.length);
        for (MimeMessage msg : got) {
            MimeMultipart parts = (MimeMultipart) msg.getContent();
            // Part 0 is the body and part 1 the f attachment, so the added report is part 2.
            assertEquals("report.txt", parts.getBodyPart(2).getFileName()); // the file's name, not the parameter's
            assertEquals("held in the model", new String(parts.getBodyPart(2).getInputStream().readAllBytes()));
        }
    }

    @Test
    void recipientsTableIsToldOfEachChangeInItsRows() {
        Recipients panel = new Recipients();
        JTable table = find(panel, JTable.class, null);
        List<Integer> told = new ArrayList<>(); // the row count at each table model event
        table.getModel().addTableModelListener(e -> told.add(table.getRowCount()));
        table.setValueAt("b@y.org", 0, 1); // typed on the entry row
        table.setValueAt("c@y.org", 1, 1);
        table.setValueAt(" ", 0, 1); // b@y.org blanked
        assertEquals(List.of(2, 3, 2), told);
        assertEquals("c@y.org", ((Recipient) panel.getRecipients().get(0)).getAddress());
        panel.setRecipients(new ArrayList<>(List.of(new Recipient(0, "d@y.org"), new Recipient(1, "e@y.org"))));
        assertEquals(List.of(2, 3, 2, 3), told);
    }
}
