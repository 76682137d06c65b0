/*
 * Exercises the Pause component. Helpers build a Pause model in a new temp directory through
 * Launcher, open its editor, set and read properties by tag, find Swing components by type and
 * button text, and run a job on a separate thread so the test can act during the pause. Tests
 * cover headless auto resume, the question action and the checks on its answer parameter, the
 * parameters action, waits for a file and for a mail, an editor save and reopen, timeout and
 * cancellation, the remaining-time countdown, and the QuestionPanel's options and table size. The
 * mail tests use an embedded GreenMail server with SMTP and POP3 on free ports.
 */
package com.elranex.component.pause;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elranex.common.encode.Encrypt;
import com.elranex.common.gui.ETextArea;
import com.elranex.common.gui.ETextField;
import com.elranex.common.utils.VariableMapper;
import com.elranex.component.pause.gui.QuestionPanel;
import com.elranex.desktop.sdk.gui.VariableChooserAddBean;
import com.elranex.desktop.sdk.gui.VariableChooserListBean;
import com.elranex.sdk.log.Log;
import com.elranex.sdk.model.DtAggregateVariable;
import com.elranex.sdk.model.DtComponent;
import com.elranex.sdk.model.DtModelManager;
import com.elranex.sdk.model.DtScalarVariable;
import com.elranex.sdk.runtime.Context;
import com.elranex.sdk.runtime.Job;
import com.elranex.sdk.runtime.RtException;
import com.elranex.sdk.runtime.RuntimeEnv;
import com.elranex.sdk.runtime.RuntimeMessageJobCanceled;
import com.elranex.sdk.validation.ValidationResult;
import com.elranex.stubs.Launcher;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The Pause component's jobs, headless as the tests run (no window: auto resume, files and mail resume it). */
class PauseTest {
    /**
     * An in-process SMTP and POP3 server on free ports. Mail tests send through its SMTP side, and
     * the component reads the mailbox through POP3.
     */
    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));

    /**
     * Reassigned by every model() call; jobs and watched paths use the directory of the latest
     * model.
     */
    static File dir;

    /** A Pause model with the parameters ("name type mode [value]"). */
    static DtModelManager model(String... params) throws Exception {
        // Each model gets its own directory, so files and job output from one test do not reach
        // another.
        dir = Files.createTempDirectory("pause").toFile();
        String m = new File(dir, "m.xml").getPath();
        Launcher.run("new", m, "Pause");
        for (String p : params) {
            List<String> a = new ArrayList<>(List.of("param", m, "Pause"));
            // The spec is split on single spaces into the arguments after "param", the model path
            // and "Pause", so no value can contain a space.
            a.addAll(List.of(p.split(" ")));
            Launcher.run(a.toArray(new String[0]));
        }
        return Launcher.load(m);
    }

    static PauseEditor editor(DtComponent c) throws Exception {
        PauseEditor e = new PauseEditor();
        // Opening the editor builds its panels, which the tests then reach through its fields and
        // through find.
        e.initEditor(c, null);
        e.open();
        return e;
    }

    static void set(DtComponent c, String tag, Object value) throws Exception {
        ((DtScalarVariable) c.getPropertyByTag(tag)).getValueObj().setValue(value);
    }

    static String get(DtComponent c, String tag) throws Exception {
        // Returns the property's value in string form, e.g. "301000" for the timeout.
        return ((DtScalarVariable) c.getPropertyByTag(tag)).getValueObj().getAsString();
    }

    /** Auto resume after the count of seconds. */
    static void autoResume(DtComponent c, int seconds) throws Exception {
        set(c, "auto resume", true);
        set(c, "resume time", seconds);
    }

    static void options(DtComponent c, Map<String, Object> options) throws Exception {
        // Writes each map entry into the "action options" aggregate, which the executor reads at
        // run time.
        VariableMapper.hashMapToAggregate(options, (DtAggregateVariable) c.getPropertyByTag("action options"), true);
    }

    /**
     * Depth-first search that also descends into matched components. When text is given, each
     * instance of the type is cast to AbstractButton to compare its label, so a text may only be
     * used with button types.
     */
    static <T> List<T> all(Container in, Class<T> type, String text, List<T> found) {
        for (Component c : in.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                all((Container) c, type, text, found);
            }
        }
        return found;
    }

    static <T> T find(Container in, Class<T> type, String text) {
        // Returns the first match in depth-first order; if nothing matches, get(0) throws.
        return all(in, type, text, new ArrayList<>()).get(0);
    }

    /** Runs the component in a job on another thread, as the launcher's run does. */
    static Thread start(DtComponent c, Context ctx, Job job) {
        // The job runs on its own thread so the test can create files, send mail or check isAlive
        // while the pause waits.
        Thread t = new Thread(() -> job.execute(c, ctx));
        t.start();
        return t;
    }

    @Test
    void pauseWithoutDisplayWarnsAndResumesAfterItsTime() throws Exception {
        DtComponent c = model().getRootComponent();
        autoResume(c, 1);
        Job job = new Job(dir);
        long t0 = System.currentTimeMillis();
        job.execute(c, Job.contextOf(c));
        long ms = System.currentTimeMillis() - t0;
        // Auto resume after 1 s must take at least about that long and well under the 3 s limit.
        assertTrue(ms >= 900 && ms < 3000, ms + " ms");
        assertEquals(List.of("WARN: Pause interface cannot be displayed because no display is available.  "
                + "Proceeding without display."), job.getLog().getLines());
    }

    @Test
    void questionAutoResumeAnswersTheFirstAnswer() throws Exception {
        DtComponent c = model().getRootComponent();
        PauseEditor e = editor(c);
        // Index 1 of the action combo is the question action; applying it creates the "answer"
        // parameter as a String.
        e.actionCombo.setSelectedIndex(1);
        e.apply(false);
        assertEquals("com.elranex.datatype.String", c.getParameter("answer").getType());
        autoResume(c, 1);
        Context ctx = Job.contextOf(c);
        new Job(dir).execute(c, ctx);
        // The auto resume picks the first answer of the default list.
        assertEquals("Yes", ((DtScalarVariable) ctx.get("answer")).getValueObj().getAsString());
    }

    @Test
    void questionValidationOffersTheAnswerParameterOfTheAnswersType() throws Throwable {
        DtModelManager m = model();
        DtComponent c = m.getRootComponent();
        PauseEditor e = editor(c);
        e.actionCombo.setSelectedIndex(1);
        JTable answers = find(e, JTable.class, null);
        // Entering only numbers as answers makes apply create the answer parameter, named by the
        // chooser's text field, with type Integer.
        answers.setValueAt("1", 0, 0);
        answers.setValueAt("2", 1, 0);
        find(e, VariableChooserAddBean.class, null).getTextField().setText("ans");
        e.apply(false);
        assertEquals("com.elranex.datatype.Integer", c.getParameter("ans").getType());
        c.removeParameter(c.getParameter("ans"));
        // The first validation result reports the removed parameter; its fix recreates it with the
        // answers' type and mode 2.
        ValidationResult r = (ValidationResult) Launcher.validate(m).get(0);
        assertEquals("Pause: Specified answer parameter \"ans\" does not exist", r.getStringMsg());
        r.getFix().fixit();
        assertEquals("com.elranex.datatype.Integer", c.getParameter("ans").getType());
        assertEquals(2, c.getParameter("ans").getMode());
        assertTrue(Launcher.validate(m).isEmpty());

        // text among the answers: a String parameter; an Input one is to become an Output
        options(c, Map.of("answers", "\n1\nyes"));
        c.removeParameter(c.getParameter("ans"));
        ((ValidationResult) Launcher.validate(m).get(0)).getFix().fixit();
        assertEquals("com.elranex.datatype.String", c.getParameter("ans").getType());
        c.getParameter("ans").setMode(1);
        // Mode 1 is Input, which the check rejects; the fix sets mode 2.
        r = (ValidationResult) Launcher.validate(m).get(0);
        assertEquals("Pause: Mode of answer parameter \"ans\" cannot be Input", r.getStringMsg());
        r.getFix().fixit();
        assertEquals(2, c.getParameter("ans").getMode());
    }

    @Test
    void parametersActionShowsTheMarkedParametersAndTheEditedValuesGoOn() throws Exception {
        DtComponent c = model("x Real input 1", "y Real input 2").getRootComponent();
        PauseEditor e = editor(c);
        // Index 2 is the parameters action; only x is marked, so only x appears at run time.
        e.actionCombo.setSelectedIndex(2);
        find(e, VariableChooserListBean.class, null).setChosenVariablesByName(List.of("x"));
        e.apply(false);
        autoResume(c, 2);
        Job job = new Job(dir);
        Context ctx = Job.contextOf(c);
        PauseExecutor pe = new PauseExecutor();
        // The executor is driven directly, not through Job.execute, so the test can read its timer
        // and configPanel fields.
        pe.initialize(job.getStation());
        Thread t = new Thread(() -> pe.execute(new RuntimeEnv(job, c, ctx, dir)));
        t.start();
        // Polls until the executor has started its timer, that is, until it is waiting and its
        // runtime panel exists.
        while (pe.timer == null) {
            Thread.sleep(20);
        }
        JTable shown = find(pe.configPanel.getRuntimePanel(), JTable.class, null);
        assertEquals(1, shown.getRowCount());
        assertEquals("x", shown.getValueAt(0, 0));
        // Edited before the 2 s auto resume, so the new value of x goes into the context while y
        // stays 2.
        shown.setValueAt("7.5", 0, 1);
        t.join(5000);
        assertEquals("7.5", ((DtScalarVariable) ctx.get("x")).getValueObj().getAsString());
        assertEquals("2", ((DtScalarVariable) ctx.get("y")).getValueObj().getAsString());
    }

    @Test
    void waitForFileResumesOnceAMatchingFileHoldsTheText() throws Exception {
        DtComponent c = model().getRootComponent();
        File watched = new File(dir, "w");
        c.addParameter(Launcher.newParameter("d", "String", "input"));
        Launcher.setValue(c.getParameter("d"), watched.getPath());
        // The %::d::% pattern is filled from parameter d, which is why getUsedParameters reports
        // d. Only files matching *.done that contain "OK" resume the pause.
        options(c, Map.of("wait for file", true, "file name", "%::d::%/*.done", "search for string", true,
                "search string", "OK"));
        assertEquals(List.of("d"), new ArrayList<>(c.getHandler().getUsedParameters()));
        Thread t = start(c, Job.contextOf(c), new Job(dir));
        watched.mkdirs();
        Files.writeString(new File(watched, "a.done").toPath(), "not yet\n");
        // a.done matches the name but not the text, so the pause is still waiting 4.5 s later.
        Thread.sleep(4500);
        assertTrue(t.isAlive());
        Files.writeString(new File(watched, "b.done").toPath(), "status: OK\n");
        t.join(4000);
        assertFalse(t.isAlive());

        // regex characters in the name match themselves
        Files.writeString(new File(watched, "res(1)a.out").toPath(), "");
        // Parentheses in the pattern must match the existing file literally. The 5000 ms timeout
        // bounds the run, and a timeout would end it with an RtException.
        options(c, Map.of("file name", watched.getPath() + "/res(1)*.out", "search for string", false));
        set(c, "timeout", 5000);
        new Job(dir).execute(c, Job.contextOf(c));
    }

    @Test
    void waitForMailResumesOnceAMatchingMailArrives() throws Exception {
        mail.setUser("b@y.org", "b", "secret");
        System.setProperty("mail.pop3.port", Integer.toString(mail.getPop3().getPort()));
        // the server's own (jakarta) mail jar also names a pop3 provider; the part's JavaMail takes its own
        System.setProperty("mail.pop3.class", "com.sun.mail.pop3.POP3Store");
        DtComponent c = model().getRootComponent();
        // The password is stored encoded, in the form the component expects in its options.
        options(c, Map.of("wait for email", true, "sender", "a@x.org", "search string email", "go", "user", "b",
                "password", Encrypt.encode("secret"), "receiver host", "127.0.0.1", "protocol", "pop3",
                "mail box", "INBOX"));
        Thread t = start(c, Job.contextOf(c), new Job(dir));
        Thread.sleep(3000);
        // The first mail has the search text in its subject but the wrong sender; the second has
        // the right sender but not the text. Neither resumes the pause.
        GreenMailUtil.sendTextEmail("b@y.org", "c@x.org", "go", "", mail.getSmtp().getServerSetup());
        GreenMailUtil.sendTextEmail("b@y.org", "a@x.org", "stop", "", mail.getSmtp().getServerSetup());
        Thread.sleep(5500);
        assertTrue(t.isAlive());
        mail.purgeEmailFromAllMailboxes(); // the mailbox emptied: the wait goes on
        Thread.sleep(5500);
        assertTrue(t.isAlive());
        // Right sender, and the subject contains "go", so the pause ends.
        GreenMailUtil.sendTextEmail("b@y.org", "a@x.org", "please go on", "", mail.getSmtp().getServerSetup());
        t.join(7000);
        assertFalse(t.isAlive());

        // the awaited mail and another one after it, between two looks at the mailbox
        t = start(c, Job.contextOf(c), new Job(dir));
        Thread.sleep(3000);
        GreenMailUtil.sendTextEmail("b@y.org", "a@x.org", "go", "", mail.getSmtp().getServerSetup());
        GreenMailUtil.sendTextEmail("b@y.org", "c@x.org", "news", "", mail.getSmtp().getServerSetup());
        t.join(7000);
        assertFalse(t.isAlive());
    }

    @Test
    void editorSettingsSurviveOkAndReopenAndAutoResumeRaisesTheTimeout() throws Exception {
        DtComponent c = model().getRootComponent();
        set(c, "timeout", 60000);
        PauseEditor e = editor(c);
        find(e, AbstractButton.class, "Custom message:").doClick();
        find(e, ETextArea.class, null).setText("Check the mesh");
        find(e, AbstractButton.class, "Resume as soon as this file exists:").doClick();
        find(e, ETextField.class, null).setText("/tmp/w/*.done");
        e.autoResumeChkBox.doClick();
        e.resumeTimeEntry.setText("5");
        e.resumeUnitsCombo.setSelectedIndex(1);
        e.apply(false);
        // Units index 1 is minutes: 5 minutes is 300000 ms, plus 1000 gives 301000, which replaces
        // the smaller 60000.
        assertEquals("301000", get(c, "timeout"));
        assertEquals("1", get(c, "resume units"));

        e = editor(c);
        assertTrue(find(e, AbstractButton.class, "Custom message:").isSelected());
        assertEquals("Check the mesh", find(e, ETextArea.class, null).getText());
        assertTrue(find(e, AbstractButton.class, "Resume as soon as this file exists:").isSelected());
        assertEquals("/tmp/w/*.done", find(e, ETextField.class, null).getText());
        assertTrue(e.autoResumeChkBox.isSelected());
        assertEquals("5", e.resumeTimeEntry.getText());
        assertEquals(1, e.resumeUnitsCombo.getSelectedIndex());

        e.autoResumeChkBox.doClick();
        e.apply(false);
        // With auto resume unchecked, apply sets the timeout to 0.
        assertEquals("0", get(c, "timeout"));

        // an afternoon resume time of day stays in the afternoon
        String pm = new SimpleDateFormat("hh:mm aa 'on' MMM d, yyyy").format(new GregorianCalendar(2030, 0, 1, 15, 30).getTime());
        set(c, "resume type", 1);
        set(c, "resume time of day", pm);
        editor(c).apply(false);
        assertTrue(get(c, "resume time of day").startsWith(pm.substring(0, pm.indexOf(" on "))), get(c, "resume time of day"));
    }

    @Test
    void aPauseThatNothingCanResumeGoesOnAndATimeoutEndsAPauseAsAFailure() throws Exception {
        DtComponent c = model().getRootComponent();
        Job job = new Job(dir);
        job.execute(c, Job.contextOf(c));
        // Nothing can resume the pause (no display, no auto resume), so it goes on at once and its
        // second log line says so.
        assertTrue(job.getLog().getLines().get(1).contains("immediately resumed since auto-resume was turned off"));

        autoResume(c, 60);
        set(c, "timeout", 1500);
        long t0 = System.currentTimeMillis();
        RtException x = assertThrows(RtException.class, () -> new Job(dir).execute(c, Job.contextOf(c)));
        assertTrue(System.currentTimeMillis() - t0 < 4000);
        assertEquals("Pause timed out after 1500 ms", x.getMessage());
    }

    @Test
    void aCancelWhileThePauseStartsEndsIt() throws Exception {
        DtComponent c = model().getRootComponent();
        autoResume(c, 60);
        // the job is cancelled as the pause logs that it has no display, before it waits
        Job job = new Job(dir) {
            final Log log = new Log(null) {
                @Override
                public void log(int level, Object message) {
                    super.log(level, message);
                    getStation().post(new RuntimeMessageJobCanceled(getId()));
                }
            };

            @Override
            public Log getLog() {
                return log;
            }
        };
        Thread t = start(c, Job.contextOf(c), job);
        t.join(3000);
        assertFalse(t.isAlive());
    }

    @Test
    void aLaterRunCountsInItsOwnUnits() throws Exception {
        DtComponent c = model().getRootComponent();
        autoResume(c, 1);
        Job job = new Job(dir);
        PauseExecutor pe = new PauseExecutor();
        pe.initialize(job.getStation());
        // A first run of 1 second, in seconds, on the same executor instance.
        pe.execute(new RuntimeEnv(job, c, Job.contextOf(c), dir));

        // 5 minutes: one tick at the start, the next a minute later
        autoResume(c, 5);
        set(c, "resume units", "1");
        RuntimeEnv env = new RuntimeEnv(job, c, Job.contextOf(c), dir);
        Thread t = new Thread(() -> pe.execute(env));
        t.start();
        Thread.sleep(2500);
        // Five minutes minus the first tick leaves 4. The next tick comes a minute later, so 2.5 s
        // in the count is still 4, not a count in the previous run's seconds.
        assertEquals(4, pe.currentTime);
        // Posting the cancel to the job's station ends the remaining wait.
        job.getStation().post(new RuntimeMessageJobCanceled(job.getId()));
        t.join(3000);
        assertFalse(t.isAlive());
    }

    @Test
    void aLaterRunWithADateResumesOnThatDate() throws Exception {
        DtComponent c = model().getRootComponent();
        SimpleDateFormat f = new SimpleDateFormat("hh:mm aa 'on' MMM d, yyyy");
        autoResume(c, 1);
        set(c, "resume type", 1);
        set(c, "resume time of day", f.format(System.currentTimeMillis()));
        Job job = new Job(dir);
        PauseExecutor pe = new PauseExecutor();
        pe.initialize(job.getStation());
        pe.execute(new RuntimeEnv(job, c, Job.contextOf(c), dir));

        // this time tomorrow, with its date: about 1440 minutes to go
        set(c, "resume time of day", f.format(System.currentTimeMillis() + 86400000L));
        set(c, "resume date", "tomorrow");
        Thread t = new Thread(() -> pe.execute(new RuntimeEnv(job, c, Job.contextOf(c), dir)));
        t.start();
        Thread.sleep(1000);
        assertTrue(pe.currentTime > 1400, pe.currentTime + " " + pe.currentUnits);
        job.getStation().post(new RuntimeMessageJobCanceled(job.getId()));
        t.join(3000);
        assertFalse(t.isAlive());
    }

    @Test
    void questionOptionsCanBeReadBeforeTheirPanelIsBuilt() throws Exception {
        QuestionPanel q = new QuestionPanel();
        // Options are set before getConfigPanel builds the panel; "answer display" goes in as a
        // Long.
        q.setActionOptions(new HashMap<>(Map.of("question", "Go on?", "answer display", 1L, "answer parameter", "reply")));
        Map options = q.getActionOptions();
        assertEquals("Go on?", options.get("question"));
        // The display comes back as an Integer 1; a Long would not equal the boxed int.
        assertEquals(1, options.get("answer display"));
        assertEquals("reply", options.get("answer parameter"));
    }

    @Test
    void theAnswersTableGrowsAndShrinksWithItsAnswers() throws Exception {
        QuestionPanel q = new QuestionPanel();
        JPanel panel = q.getConfigPanel();
        JTable answers = find(panel, JTable.class, null);
        // Swing work runs on the event dispatch thread. addNotify makes the panel displayable
        // without a window, so layout can size it.
        SwingUtilities.invokeAndWait(() -> {
            panel.addNotify();
            panel.setSize(600, 400);
        });
        // laid out as in a window, once the layout requests of its building are done
        SwingUtilities.invokeAndWait(panel::validate);
        SwingUtilities.invokeAndWait(panel::validate);
        // The table starts at three rows high.
        assertEquals(3 * answers.getRowHeight(), answers.getHeight());
        SwingUtilities.invokeAndWait(() -> {
            // Filling row 2 adds a row, giving four.
            answers.setValueAt("Later", 2, 0);
            panel.validate();
        });
        assertEquals(4 * answers.getRowHeight(), answers.getHeight());
        SwingUtilities.invokeAndWait(panel::validate);
        SwingUtilities.invokeAndWait(() -> {
            // Emptying row 0 removes that row; the height drops back to three and "No" moves up to
            // row 0.
            answers.setValueAt("", 0, 0);
            panel.validate();
        });
        assertEquals(3 * answers.getRowHeight(), answers.getHeight());
        assertEquals("No", answers.getValueAt(0, 0));
    }
}
