package group.cottrell.android.forms.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.data.answers.BooleanAnswer;
import group.cottrell.android.forms.data.answers.DecimalAnswer;
import group.cottrell.android.forms.data.answers.IntegerAnswer;
import group.cottrell.android.forms.data.answers.RepeatAnswer;
import group.cottrell.android.forms.data.answers.SelectAnswer;
import group.cottrell.android.forms.data.answers.SignatureAnswer;
import group.cottrell.android.forms.data.answers.StringAnswer;
import group.cottrell.android.forms.support.AppTest;
import group.cottrell.forms.server.FormsServer;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;

/** Form definitions, submissions and reference data through the app's own store, tasks and server. */
public class FormDataTest extends AppTest {

    /** A form served beside the server's own (identifier 301): relevance, calculation, constraints, a repeat. */
    private static final String ORDER = "<form_definition modelName='order' modelNamespace='urn:test:order'>"
            + "<input identifier='rush' type='boolean'><staticTitle>Rush</staticTitle></input>"
            + "<input identifier='reason'><staticTitle>Why</staticTitle><relevant>/order/rush</relevant>"
            + "<required>true()</required></input>"
            + "<repeat identifier='line'><staticTitle>Lines</staticTitle>"
            + "<input identifier='qty' type='integer'><staticTitle>Qty</staticTitle><constraint>. &gt; 0</constraint></input>"
            + "<input identifier='price' type='decimal'><staticTitle>Price</staticTitle></input>"
            + "<input identifier='cost' type='decimal'><calculated>../qty * ../price</calculated></input>"
            + "<input identifier='note'><relevant>/order/rush and ../qty &gt; 5</relevant></input>"
            + "</repeat>"
            + "<input identifier='kind'><calculated>if(/order/rush, 'urgent', 'normal')</calculated></input>"
            + "<input identifier='due' type='date'/><input identifier='at' type='time'/>"
            + "<input identifier='stamp' type='datetime'/><input identifier='where' type='dm:gpsLocation'/>"
            + "<input identifier='mail' type='dm:email'/><input identifier='phone' type='dm:phoneNumber'/>"
            + "<input identifier='code' type='dm:barcode'/><input identifier='pin' type='dm:password'/>"
            + "<select identifier='extras' IsMultiselect='true'><item label='A' value='a'/><item label='B' value='b'/>"
            + "<item label='C' value='c'/></select>"
            + "<repeat identifier='customer' MinOccurs='1' MaxOccurs='1'><input identifier='name'/></repeat>"
            + "<signature identifier='sign' Timestamp='true'/>"
            + "<input identifier='made' type='datetime'><calculatedInitialAnswer>now()</calculatedInitialAnswer></input>"
            + "</form_definition>";

    /** The organisation.xml entry of the order form. */
    private static final String ORDER_ENTRY = "<form identifier='301' title='Order' version='1' definition='forms/order.xml'/>";

    /** The server's data folder and work folder (what it received), once serve() has run. */
    private File dataFolder;
    private File serverFolder;

    /**
     * Restarts the server on its port with its own data plus these organisation.xml entries and files (path, text,
     * path, text, ...).
     */
    private void serve(String entries, String... files) throws Exception {
        Path data = folder.newFolder("data").toPath();
        Path from = SERVER_DATA.toPath();
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                Path to = data.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to);
                }
            }
        }
        Path org = data.resolve("organisation.xml");
        String xml = new String(Files.readAllBytes(org), StandardCharsets.UTF_8);
        Files.write(org, xml.replace("<theme ", entries + "<theme ").getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < files.length; i += 2) {
            Files.write(data.resolve(files[i]), files[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        dataFolder = data.toFile();
        serverFolder = folder.newFolder("server-data");
        int port = server.getPort();
        server.stop();
        server = FormsServer.start(dataFolder, serverFolder, port);
    }

    private void serveOrderForm(String definition) throws Exception {
        serve(ORDER_ENTRY, "forms/order.xml", definition);
    }

    /** The new FormStore over the same database after a restart of the app's process, once it has loaded. */
    private FormStore restartStore() throws Exception {
        settle();
        restartProcess();
        settle();
        return FormStore.getInstance();
    }

    private static <T> T answer(Submission s, String path, Class<T> type) {
        return type.cast(s.getAnswer(path));
    }

    /** Job: the sync pulls a definition (PullFormTask) into a form whose submission evaluates its expressions. */
    @Test
    public void pulledDefinitionEvaluatesRelevanceCalculationAndConstraints() throws Exception {
        serveOrderForm(ORDER);
        joinOrganisation();
        Form form = FormStore.getInstance().findFormById(301);
        assertEquals(Form.State.READY, form.getState());
        Submission s = new Submission(form, app, true, null);

        BooleanAnswer rush = answer(s, "/order/rush", BooleanAnswer.class);
        StringAnswer reason = answer(s, "/order/reason", StringAnswer.class);
        RepeatAnswer lines = answer(s, "/order/line", RepeatAnswer.class);
        assertFalse(reason.isRelevant());
        assertEquals("normal", s.getAnswer("/order/kind").getValue());
        lines.addAnswer();
        lines.addAnswer();
        answer(s, "/order/line[0]/qty", IntegerAnswer.class).setAnswer(3L);
        answer(s, "/order/line[0]/price", DecimalAnswer.class).setAnswer(new BigDecimal("2.5"));
        answer(s, "/order/line[1]/qty", IntegerAnswer.class).setAnswer(10L);
        answer(s, "/order/line[1]/price", DecimalAnswer.class).setAnswer(new BigDecimal("4"));
        assertEquals("7.5", s.getAnswer("/order/line[0]/cost").getValue());
        assertEquals("40", s.getAnswer("/order/line[1]/cost").getValue());
        assertTrue(s.validate());

        rush.setAnswer(true);
        assertEquals("urgent", s.getAnswer("/order/kind").getValue());
        assertTrue(reason.isRelevant());
        assertFalse(s.getAnswer("/order/line[0]/note").isRelevant());
        assertTrue(s.getAnswer("/order/line[1]/note").isRelevant());
        assertFalse("a required answer is missing", s.validate());
        reason.setAnswer("late");
        assertTrue(s.validate());
        answer(s, "/order/line[1]/qty", IntegerAnswer.class).setAnswer(0L);
        assertEquals("0", s.getAnswer("/order/line[1]/cost").getValue());
        assertFalse("the constraint fails", s.validate());
    }

    /** Job: a draft is saved, read back by a new store (process restart), queued, and its upload reaches the server. */
    @Test
    public void savedSubmissionIsReloadedByANewStoreAndUploaded() throws Exception {
        serveOrderForm(ORDER);
        joinOrganisation();
        Form form = FormStore.getInstance().findFormById(301);
        Submission s = new Submission(form, app, true, null);
        String[][] values = {{"/order/rush", "true"}, {"/order/reason", "late"}, {"/order/line[1]/qty", "2"},
                {"/order/line[1]/price", "0.25"}, {"/order/due", "2024-02-29"}, {"/order/at", "13:45:00+0000"},
                {"/order/stamp", "2024-03-01T08:00:00+0000"}, {"/order/where", "lat=51.5, long=-0.12, alt=10.0"},
                {"/order/mail", "a@b.example"}, {"/order/phone", "+44 20 7946 0000"}, {"/order/code", "5012345678900"},
                {"/order/pin", "1234"}, {"/order/extras", "a,c"}, {"/order/customer/name", "Ann"},
                {"/order/made", "2020-01-01T00:00:00+0000"}}; // not set to now() again on reload
        for (String[] v : values) {
            s.getAnswer(v[0]).parseAnswer(v[1]);
        }
        answer(s, "/order/sign", SignatureAnswer.class).setAnswer(app,
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        File expected = folder.newFile("expected.xml");
        s.save(expected, false);
        FormStore.getInstance().saveSubmission(s);

        Submission draft = restartStore().getSavedSubmission(s.getSqlKey());
        assertEquals(Submission.State.SAVED, draft.getState());
        for (String[] v : values) {
            assertEquals(v[0], s.getAnswer(v[0]).getSavableAnswer(), draft.getAnswer(v[0]).getSavableAnswer());
        }
        FormStore.getInstance().queueForUpload(draft); // as the drafts list does
        settle();
        assertTrue(FormStore.getInstance().getUploadQueue(null).isEmpty());
        File received = new File(serverFolder, "submissions/" + FormsApplication.deviceId() + "/"
                + s.getIdToServer() + "/submission.xml");
        assertEquals(new String(Files.readAllBytes(expected.toPath()), StandardCharsets.UTF_8),
                new String(Files.readAllBytes(received.toPath()), StandardCharsets.UTF_8));
    }

    /** Job: the sync loads a resource's reference data, which a form offers as options and looks up. */
    @Test
    public void referenceDataIsLoadedAndLookedUp() throws Exception {
        joinOrganisation();
        // The inspection form offers the sites as options and looks up the chosen site's manager.
        Submission s = new Submission(FormStore.getInstance().findFormById(101), app, true, null);
        SelectAnswer site = answer(s, "/inspection/site", SelectAnswer.class);
        int item = 0;
        while (!"South depot".equals(site.getQuestion().getItemLabel(item))) {
            item++;
        }
        site.setAnswerItem(item, true);
        assertEquals("S2", site.getValue());
        assertEquals("Ben Okafor", s.getAnswer("/inspection/manager").getValue());
    }

    /** A definition the store cannot build a submission from marks only that form failed; the next sync pulls it again. */
    @Test
    public void definitionErrorMarksTheFormFailedUntilTheNextSync() throws Exception {
        serveOrderForm(ORDER.replace("<relevant>/order/rush</relevant>", "<relevant>/order/nosuch</relevant>"));
        joinOrganisation();
        Form form = FormStore.getInstance().findFormById(301);
        assertEquals(Form.State.HAS_ERROR, form.getState());
        assertTrue(form.getLastError(), form.getLastError().contains("nosuch"));
        assertEquals(Form.State.READY, FormStore.getInstance().findFormById(101).getState());

        Files.write(new File(dataFolder, "forms/order.xml").toPath(), ORDER.getBytes(StandardCharsets.UTF_8));
        FormStore.getInstance().syncWithServer();
        settle();
        assertEquals(Form.State.READY, FormStore.getInstance().findFormById(301).getState());
    }

    /**
     * The collector deletes answer files that nothing holds; it keeps the files of drafts and of the auto-saved form in
     * progress, and the replaced form version that a draft was made with.
     */
    @Test
    public void collectorKeepsWhatDraftsAndTheAutoSavedFormUse() throws Exception {
        serveOrderForm(ORDER);
        joinOrganisation();
        Form form = FormStore.getInstance().findFormById(301);
        File[] files = new File[3];
        Submission draft = null;
        for (int i = 0; i < 3; i++) {
            Submission s = new Submission(form, app, true, null);
            answer(s, "/order/sign", SignatureAnswer.class).setAnswer(app, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
            files[i] = new File(s.getAnswer("/order/sign").getSavableAnswer());
            if (i == 0) {
                FormStore.getInstance().saveSubmission(draft = s);
            } else if (i == 1) {
                FormStore.getInstance().setActiveSubmission(s);
            } // the third is left unsaved
        }
        admin("forms/301/version?version=2");
        FormStore.getInstance().syncWithServer(); // replaces version 1, which starts a collection
        settle();
        restartStore(); // the form in progress is now only in its auto-save
        admin("forms/301/version?version=3");
        launch(); // the start's sync replaces version 2, which starts a collection again
        settle();

        assertTrue(files[0].exists());
        assertTrue(files[1].exists());
        assertFalse(files[2].exists());
        Submission reloaded = FormStore.getInstance().getSavedSubmission(draft.getSqlKey());
        assertEquals("1", reloaded.getForm().getVersion());
        assertEquals(files[0].getPath(), reloaded.getAnswer("/order/sign").getSavableAnswer());
        assertEquals(files[1].getPath(),
                FormStore.getInstance().getActiveSubmission().getAnswer("/order/sign").getSavableAnswer());
    }

    /** After a restart a dispatched form comes back from the database with its initial answers and data binding. */
    @Test
    public void dispatchedFormKeepsInitialAnswersAndDataBindingAfterARestart() throws Exception {
        joinOrganisation();
        long id = Long.parseLong(admin("dispatch?device=" + FormsApplication.deviceId() + "&form=201"));
        FormStore.getInstance().syncWithServer();
        settle();
        Form form = restartStore().findFormById(id);
        Submission s = new Submission(form, app, true, null);
        assertEquals("12 Quay Street", s.getAnswer("/job/address").getValue());
        assertEquals(3, s.getAnswer("/job/checks").childCount());
        assertEquals("S2", s.getAnswer("/job/checks[1]/code").getValue());
    }

    /**
     * A table of ragged columns has the longest one's rows, and a column ends at its last cell that is not blank or
     * null (cells of every kind); content that is not reference data is refused.
     */
    @Test
    public void referenceDataKeepsRowsOfRaggedColumnsAndRefusesBadContent() throws Exception {
        serve("<resource id='3' identifier='mixed' version='1' mime_type='text/plain' file='resources/sites.txt'"
                + " reference_data='resources/mixed.json'/><resource id='4' identifier='bad' version='1'"
                + " mime_type='text/plain' file='resources/sites.txt' reference_data='resources/bad.json'/>",
                "resources/mixed.json", "{\"t\": {\"a\": [\"x\", 1.5, true, null, \" \"], \"b\": [\"y\"]}}",
                "resources/bad.json", "{\"t\": {\"a\": [\"x\", [1]]}}");
        joinOrganisation();
        ReferenceTable t = ResourceStore.getInstance().getResource("mixed").getReferenceData().getTable("t");
        assertEquals(5, t.getRowCount());
        assertEquals(3, t.getColumn("a").getMaxRowIndex());

        assertNull(ResourceStore.getInstance().getResource("bad"));
        for (String db : app.databaseList()) {
            assertFalse(db, db.startsWith("ReferenceData-4-"));
        }
    }
}
