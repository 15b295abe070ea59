package group.cottrell.android.forms.data;

import android.content.Context;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.data.sql.ReferenceDataSqlHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * The tables of reference data that a resource's generated content holds, stored in one database per
 * resource version. The JSON read by generate is an object of tables, each an object of columns, each
 * an array of cells from row 1: {"table": {"column": ["row 1", "row 2", ...], ...}, ...}. A cell is a
 * string, a number or boolean (kept as its text) or null (blank).
 */
public class ReferenceData {

	private final Map<String, ReferenceTable> tablesByIdentifier;

	private ReferenceData(Map<String, ReferenceTable> tablesByIdentifier) {
		this.tablesByIdentifier = tablesByIdentifier;
	}

	/**
	 * @return the table, or null if there is none of that identifier
	 */
	public ReferenceTable getTable(String identifier) {
		return tablesByIdentifier.get(identifier);
	}

	/**
	 * Reads the resource's reference data from its database.
	 *
	 * @return the data, or null if it has not been generated (or cannot be read)
	 */
	public static ReferenceData getReferenceData(Resource resource, Context context) {
		String name = databaseName(resource);
		if (name == null || context == null || !context.getDatabasePath(name).exists()) {
			return null;
		}
		ReferenceDataSqlHelper helper = new ReferenceDataSqlHelper(context, name);
		try {
			return new ReferenceData(helper.readTables());
		} catch (RuntimeException e) {
			FormsLog.logErrorLocally("ReferenceData", "getReferenceData", e);
			return null;
		} finally {
			helper.close();
		}
	}

	/**
	 * Builds the resource's reference database from the JSON, replacing any earlier one. Nothing is
	 * kept if the JSON is not reference data.
	 */
	public static void generate(Resource resource, JsonReader reader, Context context) throws IOException {
		String name = databaseName(resource);
		if (name == null) {
			throw new IOException("Resource '" + resource.getIdentifier() + "' has no reference data");
		}
		context.deleteDatabase(name);
		ReferenceDataSqlHelper helper = new ReferenceDataSqlHelper(context, name);
		boolean generated = false;
		try {
			helper.beginWriting();
			try {
				readTables(reader, helper);
				generated = true;
			} finally {
				helper.endWriting(generated);
			}
		} finally {
			helper.close();
			if (!generated) {
				context.deleteDatabase(name);
			}
		}
		FormsLog.logInfo("ReferenceData", "Reference data for resource " + resource.getIdentifier() + " generated.");
	}

	private static void readTables(JsonReader reader, ReferenceDataSqlHelper helper) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			long tableKey = helper.addTable(reader.nextName());
			int rowCount = 0;
			reader.beginObject();
			while (reader.hasNext()) {
				long columnKey = helper.addColumn(tableKey, reader.nextName());
				int row = 0;
				int maxRowIndex = 0;
				reader.beginArray();
				while (reader.hasNext()) {
					row++;
					String value = readCell(reader);
					if (value != null) {
						helper.addValue(columnKey, row, value);
						if (value.trim().length() > 0) {
							maxRowIndex = row;
						}
					}
				}
				reader.endArray();
				helper.setMaxRowIndex(columnKey, maxRowIndex);
				rowCount = Math.max(rowCount, row);
			}
			reader.endObject();
			helper.setRowCount(tableKey, rowCount);
		}
		reader.endObject();
	}

	private static String readCell(JsonReader reader) throws IOException {
		JsonToken token = reader.peek();
		switch (token) {
		case STRING:
		case NUMBER:
			return reader.nextString();
		case BOOLEAN:
			return Boolean.toString(reader.nextBoolean());
		case NULL:
			reader.nextNull();
			return null;
		default:
			throw new IOException("Reference data cell expected, found " + token + " at " + reader.getPath());
		}
	}

	/**
	 * Adds the name of the resource's reference database, if it has reference data.
	 */
	public static void addDatabaseNames(Resource resource, Collection<String> names) {
		String name = databaseName(resource);
		if (name != null) {
			names.add(name);
		}
	}

	/**
	 * @return the database name for the resource's version, or null if its generated content is not
	 * reference data
	 */
	private static String databaseName(Resource resource) {
		if (!resource.hasGeneratedContent()
				|| !Resource.DEVICE_MAGIC_REFERNCE_DATA_MIME_TYPE.equalsIgnoreCase(resource.getGeneratedMimeType())) {
			return null;
		}
		return ReferenceDataSqlHelper.DATABASE_NAME_PREFIX + Long.toString(resource.getServerId()) + "-v"
				+ Integer.toString(resource.getVersion()) + ".db";
	}
}
