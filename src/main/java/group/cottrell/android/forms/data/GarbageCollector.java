package group.cottrell.android.forms.data;

import android.content.Context;

import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.data.answers.ExternalFileAnswer;
import group.cottrell.android.forms.data.answers.InitialAnswers;
import group.cottrell.android.forms.data.sql.FormsSqlGarbageCollector;
import group.cottrell.android.forms.data.sql.ReferenceDataSqlHelper;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Removes what nothing refers to any more, on a pool thread: the SQL rows of deleted forms and
 * submissions, answer files of no submission, and the files and reference databases of resources no
 * longer in the ResourceStore. A collection asked for while one runs makes it run once more.
 */
public final class GarbageCollector {

	/**
	 * Each step of the SQL collection runs at most about this long before the next is started.
	 */
	private static final long SQL_STEP_MILLIS = 100;

	/**
	 * Resource files and databases this young are kept: a resource that is being downloaded is not in
	 * the ResourceStore yet.
	 */
	private static final long RESOURCE_GRACE_MILLIS = 10 * 60 * 1000;

	private static boolean running;
	private static boolean collectAgain;

	private GarbageCollector() {
	}

	public static void collect(Context context) {
		final Context appContext = (context.getApplicationContext() != null) ? context.getApplicationContext() : context;
		synchronized (GarbageCollector.class) {
			if (running) {
				collectAgain = true;
				return;
			}
			running = true;
		}
		FormsApplication.runInThreadPool(new Runnable() {
			@Override
			public void run() {
				boolean again = true;
				try {
					while (again) {
						collectNow(appContext);
						synchronized (GarbageCollector.class) {
							again = collectAgain;
							collectAgain = false;
							if (!again) {
								running = false;
							}
						}
					}
				} finally {
					if (again) {
						synchronized (GarbageCollector.class) {
							running = false;
						}
					}
				}
			}
		});
	}

	private static void collectNow(Context context) {
		try {
			FormsSqlGarbageCollector sqlCollector = FormStore.getInstance().createSqlGarbageCollector();
			while (!sqlCollector.advance(System.currentTimeMillis(), SQL_STEP_MILLIS)) {
				Thread.yield();
			}
		} catch (RuntimeException e) {
			FormsLog.logError(context, "GarbageCollector", "collect", e);
		}
		collectFiles(context);
	}

	private static void collectFiles(Context context) {
		// The files are listed before the snapshot is taken, so a file made after the snapshot is not
		// among them.
		String[] fileNames = context.fileList();
		String[] databaseNames = context.databaseList();

		Set<Form> forms = new HashSet<Form>();
		Set<Submission> submissions = new HashSet<Submission>();
		FormStore.getInstance().snapshotFormsAndSubmissions(forms, submissions);
		Set<Resource> resources = new HashSet<Resource>();
		ResourceStore.getInstance().snapshotResources(resources);

		Set<String> keptPaths = new HashSet<String>();
		Map<String, String> answerFiles = new HashMap<String, String>();
		for (Submission submission : submissions) {
			submission.addFilePaths(answerFiles);
		}
		keptPaths.addAll(answerFiles.values());
		for (Form form : forms) {
			InitialAnswers initialAnswers = form.getInitialAnswers();
			if (initialAnswers != null) {
				keptPaths.addAll(initialAnswers.getAnswers().values());
			}
		}
		SubmissionAutoSaver.addStoredValues(context, keptPaths);
		Set<String> keptDatabases = new HashSet<String>();
		for (Resource resource : resources) {
			keptPaths.addAll(resource.getAllFilePaths());
			keptDatabases.addAll(resource.getAllDatabaseNames());
		}

		long graceStart = System.currentTimeMillis() - RESOURCE_GRACE_MILLIS;
		for (String name : fileNames) {
			File file = context.getFileStreamPath(name);
			boolean answerFile = name.startsWith(ExternalFileAnswer.ANSWER_FILE_PREFIX);
			boolean oldResourceFile = name.startsWith(Resource.RESOURCE_FILE_PREFIX) && file.lastModified() < graceStart;
			if ((answerFile || oldResourceFile) && !keptPaths.contains(file.getAbsolutePath())) {
				if (file.delete()) {
					FormsLog.logInfo("GarbageCollector", "deleted unused file " + name);
				}
			}
		}
		for (String name : databaseNames) {
			if (ReferenceDataSqlHelper.isReferenceDatabaseName(name) && !keptDatabases.contains(name)
					&& context.getDatabasePath(name).lastModified() < graceStart) {
				if (context.deleteDatabase(name)) {
					FormsLog.logInfo("GarbageCollector", "deleted unused database " + name);
				}
			}
		}
	}
}
