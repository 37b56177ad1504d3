/*
 * Keeps a local SQLite store of three tables: a paint colour library, colour schemes keyed by
 * colour number, and saved swatches grouped by customer and room. The first open builds the
 * tables, clears the library and schemes data along with some preferences, then refills both from
 * CSV assets on a background thread. Query methods share one cached connection, run raw SQL on it
 * and map each row onto a Paint2. Scheme lookups turn a colour number into related colour numbers,
 * then fetch each one's library row.
 */
package com.dalsatra.duluxcanada.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenvetra.dalsatra_lib.ColorCodec;
import com.zenvetra.dalsatra_lib.ColorCodecKeys;
import com.dalsatra.duluxcanada.util.ContentUris2;
import com.dalsatra.duluxcanada.util.Paint2;
import com.opencsv.CSVReader;

import org.apache.commons.lang3.math.NumberUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Callers must go through getInstance, because the constructor is private. That way the whole
 * process shares one helper and one open database connection.
 */
public class ColorDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static ColorDatabaseHelper instance = null;
    private static String DATABASE_NAME = "interior.db";
    private static int DATABASE_VERSION = 13;

    /**
     * The one connection that every query and update here uses. It is filled on the first call to
     * the overridden getWritableDatabase.
     */
    private SQLiteDatabase database;

    Context context;

    /**
     * Set true on the main thread just before the background CSV import starts, and false once the
     * import ends, whether it succeeded or not. Other code can poll it to tell whether the library
     * is still being filled.
     */
    public Boolean importing = false;

    /**
     * Holds at most one listener, since each call to setImportListener replaces the last. It may
     * be null.
     */
    OnImportListener importListener;

    /**
     * Callback for the end of the background CSV import. It runs on the main thread from
     * onPostExecute.
     */
    public interface OnImportListener {
        void onImportFinished();
    }

    /**
     * Accepts exactly "DLX", four digits, a hyphen and one digit, for example "DLX1234-5". Only
     * getSchemeColors scheme 0 uses it.
     */
    private Pattern colorNumberPattern;

    /**
     * Opening the database inside the constructor means onCreate or onUpgrade, and so the CSV
     * import, can start as soon as the first instance is built.
     */
    private ColorDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        // At this point the field is still null, so the override below calls the framework open
        // and caches the result.
        database = getWritableDatabase();
        colorNumberPattern = Pattern.compile("^DLX\\d{4}-\\d{1}$");
    }

    /**
     * Synchronized so that two threads calling at the same moment cannot each build a helper and
     * open the database twice.
     */
    public static synchronized ColorDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Uses the application context so the singleton never holds on to a short-lived
            // context passed in by a caller.
            instance = new ColorDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Builds the scheme table. Each row maps one colour number to up to twelve related colour
     * numbers, and getSchemeColors resolves those back through library_list.
     */
    private void createSchemesTable(SQLiteDatabase database) {
        StringBuffer sql;
        // schemes table
        sql = new StringBuffer();
        sql.append("create table schemes_list(");
        sql.append("_id INTEGER PRIMARY KEY, ");
        sql.append("color_number TEXT, ");
        sql.append("color_name_en TEXT, ");
        sql.append("color_name_fr TEXT, ");
        sql.append("dramatic_1 TEXT, ");
        sql.append("dramatic_2 TEXT, ");
        sql.append("harmony_1 TEXT, ");
        sql.append("harmony_2 TEXT, ");
        sql.append("neutral_complement TEXT, ");
        sql.append("neutral_split_1 TEXT, ");
        sql.append("neutral_split_2 TEXT, ");
        sql.append("triadic_1 TEXT, ");
        sql.append("triadic_2 TEXT, ");
        sql.append("complementary TEXT, ");
        sql.append("split_complementary_1 TEXT, ");
        sql.append("split_complementary_2 TEXT ); ");
        database.execSQL(sql.toString());
    }

    /**
     * Builds the swatch table. Its columns are the library_list columns plus scanned Lab values,
     * customer, room and a user note. querySwatches reads every one of them back.
     */
    private void createSwatchesTable(SQLiteDatabase database) {
        StringBuffer sql;
        // swatches table
        sql = new StringBuffer();
        sql.append("create table swatches_list(");
        sql.append("_id INTEGER PRIMARY KEY, ");
        sql.append("duplicate_id INTEGER, ");
        sql.append("country TEXT, ");
        sql.append("province TEXT, ");
        sql.append("brand_name TEXT, ");
        sql.append("collection_name_en TEXT, ");
        sql.append("collection_name_fr TEXT, ");
        sql.append("color_family_en TEXT, ");
        sql.append("color_family_fr TEXT, ");
        sql.append("color_number TEXT, ");
        sql.append("color_name_en TEXT, ");
        sql.append("color_name_fr TEXT, ");
        sql.append("reference_L FLOAT, ");
        sql.append("reference_a FLOAT, ");
        sql.append("reference_b FLOAT, ");
        sql.append("stripe_chip TEXT, ");
        sql.append("stripe_chip_adstock TEXT, ");
        sql.append("perfect_palette_chip TEXT, ");
        sql.append("perfect_palette_chip_adstock TEXT, ");
        sql.append("architect_chip TEXT, ");
        sql.append("architect_chip_whites TEXT, ");
        sql.append("hex TEXT, ");
        sql.append("scan_L FLOAT, ");
        sql.append("scan_A FLOAT, ");
        sql.append("scan_B FLOAT, ");
        sql.append("customer_name TEXT, ");
        sql.append("room_name TEXT, ");
        sql.append("note_user TEXT ); ");
        database.execSQL(sql.toString());
    }

    /**
     * Builds the library table. The column names here must match the keys used in importCsvAssets
     * and the names read in queryColors.
     */
    private void createLibraryTable(SQLiteDatabase database) {
        StringBuffer sql;
        // library table
        sql = new StringBuffer();
        sql.append("create table library_list(");
        sql.append("_id INTEGER PRIMARY KEY, ");
        sql.append("duplicate_id INTEGER, ");
        sql.append("country TEXT, ");
        sql.append("province TEXT, ");
        sql.append("brand_name TEXT, ");
        sql.append("collection_name_en TEXT, ");
        sql.append("collection_name_fr TEXT, ");
        sql.append("color_family_en TEXT, ");
        sql.append("color_family_fr TEXT, ");
        sql.append("color_number TEXT, ");
        sql.append("color_name_en TEXT, ");
        sql.append("color_name_fr TEXT, ");
        sql.append("reference_L FLOAT, ");
        sql.append("reference_a FLOAT, ");
        sql.append("reference_b FLOAT, ");
        sql.append("stripe_chip TEXT, ");
        sql.append("stripe_chip_adstock TEXT, ");
        sql.append("perfect_palette_chip TEXT, ");
        sql.append("perfect_palette_chip_adstock TEXT, ");
        sql.append("architect_chip TEXT, ");
        sql.append("architect_chip_whites TEXT, ");
        sql.append("hex TEXT ); ");
        database.execSQL(sql.toString());
    }

    /**
     * Starts the import and returns at once; the rows arrive later. Inserts go through the content
     * resolver using the URIs in ContentUris2, not through the database argument, so whatever sits
     * behind those URIs does the actual writes.
     */
    private void importCsvAssets(SQLiteDatabase database) {
        // Runs on the thread pool executor, so it does not wait behind other AsyncTasks on the
        // default serial executor.
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // Lists the asset folder that holds every CSV file for the import.
                    String fileList[] = context.getAssets().list("colorLibrary");
                    // If the folder is empty there is nothing to import, yet onPostExecute still
                    // clears the flag and notifies the listener.
                    if (fileList == null || fileList.length == 0) {
                        return true;
                    }
                    ArrayList<String> libraryFiles = new ArrayList<>();
                    ArrayList<String> schemeFiles = new ArrayList<>();
                    // Sorts files by name. A name containing both markers goes to the library list
                    // only, and names containing neither are skipped. Every library file is loaded
                    // before any scheme file.
                    for (String fileName : fileList) {
                        if (fileName.contains("LIBRARY")) {
                            libraryFiles.add(fileName);
                        } else if (fileName.contains("SCHEMES")) {
                            schemeFiles.add(fileName);
                        }
                    }
                    // Each library row needs at least 20 fields. A shorter row throws, which is
                    // caught below and ends the whole import.
                    for (String fileName : libraryFiles) {
                        InputStream inputStream = context.getAssets().open("colorLibrary/" + fileName);
                        CSVReader reader = new CSVReader(new InputStreamReader(inputStream, "UTF-8"), ',');
                        String line[];
                        // Skips the header row.
                        reader.readNext();
                        ArrayList<ContentValues> cols = new ArrayList<>();
                        while ((line = reader.readNext()) != null) {
                            ContentValues cv = new ContentValues();
                            cv.put("country", line[0]);
                            cv.put("province", line[1]);
                            cv.put("brand_name", line[2]);
                            cv.put("collection_name_en", line[3]);
                            cv.put("collection_name_fr", line[4]);
                            cv.put("color_family_en", line[5]);
                            cv.put("color_family_fr", line[6]);
                            cv.put("color_number", line[7]);
                            cv.put("color_name_en", line[8]);
                            cv.put("color_name_fr", line[9]);
                            // Fields 10 to 12 are parsed leniently, so a blank or non-numeric
                            // field becomes 0.0. Each value is then divided by 100 before
                            // ColorCodec.convert, so "5432" becomes 54.32. The three values that
                            // come back are stored as the reference Lab columns.
                            double origLab[] = {NumberUtils.toDouble(line[10], 0.0) / 100, NumberUtils.toDouble(line[11], 0.0) / 100, NumberUtils.toDouble(line[12], 0.0) / 100};
                            double compLab[] = ColorCodec.convert(origLab, ColorCodecKeys.LIBRARY);
                            cv.put("reference_L", compLab[0]);
                            cv.put("reference_a", compLab[1]);
                            cv.put("reference_b", compLab[2]);
                            cv.put("stripe_chip", line[13]);
                            cv.put("stripe_chip_adstock", line[14]);
                            cv.put("perfect_palette_chip", line[15]);
                            cv.put("perfect_palette_chip_adstock", line[16]);
                            cv.put("architect_chip", line[17]);
                            cv.put("architect_chip_whites", line[18]);
                            cv.put("hex", line[19]);
                            // Imported library rows always get -1 here. Swatches instead store
                            // whatever duplicateId the Paint2 carries.
                            cv.put("duplicate_id", -1);
                            cols.add(cv);
                            // Flushes in batches of 1000. For 2500 rows that gives inserts of 1000
                            // and 1000 inside the loop, then the remaining 500 after it.
                            if (cols.size() == 1000) {
                                context.getContentResolver().bulkInsert(ContentUris2.libraryUri, cols.toArray(new ContentValues[1]));
                                cols.clear();
                            }
                        }
                        // Flushes the last partial batch. When the row count is an exact multiple
                        // of 1000 the list is already empty and nothing is sent.
                        if (cols.size() > 0) {
                            context.getContentResolver().bulkInsert(ContentUris2.libraryUri, cols.toArray(new ContentValues[1]));
                            cols.clear();
                        }
                        reader.close();
                    }
                    // Same batching as the library loop. Each scheme row needs at least 15 fields.
                    for (String fileName : schemeFiles) {
                        InputStream inputStream = context.getAssets().open("colorLibrary/" + fileName);
                        CSVReader reader = new CSVReader(new InputStreamReader(inputStream, "UTF-8"), ',');
                        String line[];
                        // Skips the header row.
                        reader.readNext();
                        ArrayList<ContentValues> cols = new ArrayList<>();
                        while ((line = reader.readNext()) != null) {
                            ContentValues cv = new ContentValues();
                            cv.put("color_number", line[0]);
                            cv.put("color_name_en", line[1]);
                            cv.put("color_name_fr", line[2]);
                            cv.put("dramatic_1", line[3]);
                            cv.put("dramatic_2", line[4]);
                            cv.put("harmony_1", line[5]);
                            cv.put("harmony_2", line[6]);
                            cv.put("neutral_complement", line[7]);
                            cv.put("neutral_split_1", line[8]);
                            cv.put("neutral_split_2", line[9]);
                            cv.put("triadic_1", line[10]);
                            cv.put("triadic_2", line[11]);
                            cv.put("complementary", line[12]);
                            cv.put("split_complementary_1", line[13]);
                            cv.put("split_complementary_2", line[14]);
                            cols.add(cv);
                            if (cols.size() == 1000) {
                                context.getContentResolver().bulkInsert(ContentUris2.schemesUri, cols.toArray(new ContentValues[1]));
                                cols.clear();
                            }
                        }
                        if (cols.size() > 0) {
                            context.getContentResolver().bulkInsert(ContentUris2.schemesUri, cols.toArray(new ContentValues[1]));
                            cols.clear();
                        }
                        reader.close();
                    }
                } catch (Exception e) {
                    // Any failure ends the import part way through. Batches already inserted stay
                    // in their tables, and the false result is never read by onPostExecute.
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            // Runs on the main thread before doInBackground, so importing is already true by the
            // time any row is written.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Log.d("DatabaseHelper", "Starting CSV import");
                importing = true;
            }

            // Runs on the main thread whether the import succeeded or failed. The listener is told
            // the import finished either way.
            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                Log.d("DatabaseHelper", "Finished CSV import");
                importing = false;
                if (importListener != null) importListener.onImportFinished();
            }
        };
        // The task's Void parameter is not read.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Reads and writes share the one cached writable connection, so a separate read-only handle is
     * never opened.
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        return getWritableDatabase();
    }

    /**
     * Calling the framework method only once keeps the same connection for all later calls. The
     * first call is also what triggers onCreate or onUpgrade.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        if (database == null) database = super.getWritableDatabase();
        return database;
    }

    /**
     * On a fresh install only library_list is made here. The other two tables come from the
     * onUpgrade call below.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // create tables
        createLibraryTable(db);
        // Passing 1 as the old version makes onUpgrade take its table-creation branch. For a fresh
        // database at version 13 it then creates swatches_list and schemes_list, resets, and
        // imports.
        onUpgrade(db, 1, DATABASE_VERSION);
    }

    /**
     * The steps run in a set order: create tables only when coming from version 1, clear library
     * and schemes data when the version rose, then always start the CSV import. Coming from any
     * version other than 1, no tables are created, so swatches_list and schemes_list must already
     * exist.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1) {
            // create swatches table
            createSwatchesTable(db);
            // create schemes table
            createSchemesTable(db);
        }
        // The reset clears library_list and schemes_list before the import refills them, which
        // stops the rows from being duplicated. swatches_list is left alone, so saved swatches
        // survive upgrades.
        if (newVersion > oldVersion) {
            // reset preferences and clear data
            resetDatabase(db);
        }
        // Starts the import, which finishes asynchronously after onUpgrade returns.
        importCsvAssets(db);
    }

    /**
     * The query must select every library_list column read below. getColumnIndex gives -1 for a
     * missing column, and reading index -1 throws. The same mapping must be kept in querySwatches
     * and insertSwatch.
     */
    public ArrayList<Paint2> queryColors(String sql, String[] selectionArgs) {
        ArrayList<Paint2> colors = new ArrayList<>();
        Cursor cursor = database.rawQuery(sql, selectionArgs);
        if (cursor != null && !cursor.isClosed()) {
            // An empty result leaves the cursor after the last row, so the loop body never runs
            // and an empty list is returned.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                Paint2 color = new Paint2();
                color.order = cursor.getInt(cursor.getColumnIndex("_id"));
                color.duplicateId = cursor.getInt(cursor.getColumnIndex("duplicate_id"));
                color.country = cursor.getString(cursor.getColumnIndex("country"));
                color.province = cursor.getString(cursor.getColumnIndex("province"));
                color.brand = cursor.getString(cursor.getColumnIndex("brand_name"));
                color.collection = cursor.getString(cursor.getColumnIndex("collection_name_en"));
                color.collectionFr = cursor.getString(cursor.getColumnIndex("collection_name_fr"));
                color.colorFamily = cursor.getString(cursor.getColumnIndex("color_family_en"));
                color.colorFamilyFr = cursor.getString(cursor.getColumnIndex("color_family_fr"));
                color.number = cursor.getString(cursor.getColumnIndex("color_number"));
                color.name = cursor.getString(cursor.getColumnIndex("color_name_en"));
                color.nameFr = cursor.getString(cursor.getColumnIndex("color_name_fr"));
                color.labValues[0] = cursor.getFloat(cursor.getColumnIndex("reference_L"));
                color.labValues[1] = cursor.getFloat(cursor.getColumnIndex("reference_a"));
                color.labValues[2] = cursor.getFloat(cursor.getColumnIndex("reference_b"));
                color.stripeChip = cursor.getString(cursor.getColumnIndex("stripe_chip"));
                color.stripeChipAdstock = cursor.getString(cursor.getColumnIndex("stripe_chip_adstock"));
                color.perfectPaletteChip = cursor.getString(cursor.getColumnIndex("perfect_palette_chip"));
                color.perfectPaletteChipAdstock = cursor.getString(cursor.getColumnIndex("perfect_palette_chip_adstock"));
                color.architectChip = cursor.getString(cursor.getColumnIndex("architect_chip"));
                color.architectChipWhites = cursor.getString(cursor.getColumnIndex("architect_chip_whites"));
                // The hex string goes through Paint2.setHexColor instead of being stored directly
                // in a field.
                color.setHexColor(cursor.getString(cursor.getColumnIndex("hex")));
                colors.add(color);
            }
            cursor.close();
        }
        return colors;
    }

    /**
     * Returns each distinct brand once, sorted in ascending order, with no filter applied.
     */
    public ArrayList<String> getBrandNames() {
        ArrayList<String> brands = new ArrayList<>();
        String sql = "SELECT DISTINCT brand_name FROM library_list ORDER BY brand_name ASC";
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor != null && !cursor.isClosed()) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                brands.add(cursor.getString(cursor.getColumnIndex("brand_name")));
            }
            cursor.close();
        }
        return brands;
    }

    /**
     * The column name is pasted into the SQL text, so only fixed column names from getSchemeColors
     * should be passed. Only the colour number is bound as a parameter.
     */
    private String querySchemeColumn(String colorNumber, String column) {
        String sql = "SELECT " + column + " FROM schemes_list WHERE color_number = ?";
        ArrayList<String> columns = new ArrayList<>();
        String selection[] = {colorNumber};
        Cursor cursor = database.rawQuery(sql, selection);
        if (cursor != null && !cursor.isClosed()) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndex(column)));
            }
            cursor.close();
        }
        // If several scheme rows share a colour number, only the first one returned is used. With
        // no match the result is "", which getSchemeColors then removes.
        if (columns.size() > 0) {
            return columns.get(0);
        } else {
            return "";
        }
    }

    /**
     * Only rooms under the given customer are listed, each once, sorted in ascending order.
     */
    public ArrayList<String> getRoomNames(String customerName) {
        ArrayList<String> rooms = new ArrayList<>();
        String sql = "SELECT DISTINCT room_name FROM swatches_list WHERE customer_name = ? ORDER BY room_name ASC";
        String selection[] = {customerName};
        Cursor cursor = database.rawQuery(sql, selection);
        if (cursor != null && !cursor.isClosed()) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                rooms.add(cursor.getString(cursor.getColumnIndex("room_name")));
            }
            cursor.close();
        }
        return rooms;
    }

    /**
     * Every customer who has at least one swatch is listed once, sorted in ascending order.
     */
    public ArrayList<String> getCustomerNames() {
        ArrayList<String> customers = new ArrayList<>();
        String sql = "SELECT DISTINCT customer_name FROM swatches_list ORDER BY customer_name ASC";
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor != null && !cursor.isClosed()) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                customers.add(cursor.getString(cursor.getColumnIndex("customer_name")));
            }
            cursor.close();
        }
        return customers;
    }

    /**
     * This has the library mapping plus the swatch columns. The scan Lab values are read as float
     * and widened to double.
     */
    private ArrayList<Paint2> querySwatches(String sql, String[] selectionArgs) {
        ArrayList<Paint2> colors = new ArrayList<>();
        Cursor cursor = database.rawQuery(sql, selectionArgs);
        if (cursor != null && !cursor.isClosed()) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                Paint2 color = new Paint2();
                color.order = cursor.getInt(cursor.getColumnIndex("_id"));
                color.duplicateId = cursor.getInt(cursor.getColumnIndex("duplicate_id"));
                color.country = cursor.getString(cursor.getColumnIndex("country"));
                color.province = cursor.getString(cursor.getColumnIndex("province"));
                color.brand = cursor.getString(cursor.getColumnIndex("brand_name"));
                color.collection = cursor.getString(cursor.getColumnIndex("collection_name_en"));
                color.collectionFr = cursor.getString(cursor.getColumnIndex("collection_name_fr"));
                color.colorFamily = cursor.getString(cursor.getColumnIndex("color_family_en"));
                color.colorFamilyFr = cursor.getString(cursor.getColumnIndex("color_family_fr"));
                color.number = cursor.getString(cursor.getColumnIndex("color_number"));
                color.name = cursor.getString(cursor.getColumnIndex("color_name_en"));
                color.nameFr = cursor.getString(cursor.getColumnIndex("color_name_fr"));
                color.labValues[0] = cursor.getFloat(cursor.getColumnIndex("reference_L"));
                color.labValues[1] = cursor.getFloat(cursor.getColumnIndex("reference_a"));
                color.labValues[2] = cursor.getFloat(cursor.getColumnIndex("reference_b"));
                color.stripeChip = cursor.getString(cursor.getColumnIndex("stripe_chip"));
                color.stripeChipAdstock = cursor.getString(cursor.getColumnIndex("stripe_chip_adstock"));
                color.perfectPaletteChip = cursor.getString(cursor.getColumnIndex("perfect_palette_chip"));
                color.perfectPaletteChipAdstock = cursor.getString(cursor.getColumnIndex("perfect_palette_chip_adstock"));
                color.architectChip = cursor.getString(cursor.getColumnIndex("architect_chip"));
                color.architectChipWhites = cursor.getString(cursor.getColumnIndex("architect_chip_whites"));
                color.setHexColor(cursor.getString(cursor.getColumnIndex("hex")));
                // Unlike queryColors, this also needs the customer, room, note and scan columns,
                // so the query must select from swatches_list.
                color.customerName = cursor.getString(cursor.getColumnIndex("customer_name"));
                color.roomName = cursor.getString(cursor.getColumnIndex("room_name"));
                color.note = cursor.getString(cursor.getColumnIndex("note_user"));
                // The scan values go in through setScanLab as a new three-value array.
                // insertSwatch reads them back from scanLabValues.
                color.setScanLab(new double[]{cursor.getFloat(cursor.getColumnIndex("scan_L")), cursor.getFloat(cursor.getColumnIndex("scan_A")), cursor.getFloat(cursor.getColumnIndex("scan_B"))});
                colors.add(color);
            }
            cursor.close();
        }
        return colors;
    }

    /**
     * If several library rows share the number, the first one returned is used. Returns null when
     * none matches.
     */
    public Paint2 findLibraryColor(String colorNumber) {
        String sql = "SELECT * FROM library_list WHERE color_number = ?";
        String selection[] = {colorNumber};
        ArrayList<Paint2> colors = queryColors(sql, selection);
        if (colors.size() > 0) {
            return colors.get(0);
        } else {
            return null;
        }
    }

    /**
     * Returns every library row for the brand, as an empty list when there are none.
     */
    public ArrayList<Paint2> getBrandColors(String brandName) {
        String sql = "SELECT * FROM library_list WHERE brand_name = ?";
        String selection[] = {brandName};
        return queryColors(sql, selection);
    }

    /**
     * The boolean picks one of two fixed collection names, matched against the English collection
     * name column.
     */
    public ArrayList<Paint2> getCollectionColors(boolean colorSystem) {
        String sql = "SELECT * FROM library_list WHERE collection_name_en = ?";
        String selection[] = {(colorSystem) ? "Dulux Colour System" : "The Master Palette"};
        return queryColors(sql, selection);
    }

    /**
     * Blanks the selected brand and the selected collection set, so no selection points at rows
     * that are about to be deleted.
     */
    private void resetDatabase(SQLiteDatabase db) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("selected_brand", "");
        editor.putStringSet("selected_collections", new HashSet<String>());
        // commit writes the preferences synchronously, so they are cleared before the DELETE
        // statements run.
        editor.commit();
        // Removes only imported data. The table schema and all swatches stay.
        db.execSQL("DELETE FROM library_list");
        db.execSQL("DELETE FROM schemes_list");
    }

    /**
     * Removes every swatch for the customer across all of that customer's rooms.
     */
    public void deleteCustomerSwatches(String customerName) {
        String sql = "DELETE FROM swatches_list WHERE customer_name = ?";
        String selection[] = {customerName};
        database.execSQL(sql, selection);
    }

    /**
     * Moves every swatch of one customer to the new name. If the new name is already in use, the
     * two customers' swatches merge under it.
     */
    public void renameCustomer(String oldName, String newName) {
        String sql = "UPDATE swatches_list SET customer_name = ? WHERE customer_name = ?";
        String selection[] = {newName, oldName};
        database.execSQL(sql, selection);
    }

    /**
     * Schemes 1 to 7 each read one or two columns of the colour's scheme row, and scheme 0 builds
     * its numbers from the colour number itself. Any other value for scheme returns an empty list.
     */
    public ArrayList<Paint2> getSchemeColors(String colorNumber, int scheme) {
        ArrayList<String> colorNames = new ArrayList<>();
        ArrayList<Paint2> colors = new ArrayList<>();
        switch (scheme) {
            case 0:
                // check pattern
                if (colorNumberPattern.matcher(colorNumber).matches()) {
                    // Keeps the first 8 characters, the prefix up to and including the hyphen.
                    // "DLX1234-5" gives "DLX1234-".
                    String base = colorNumber.substring(0, 8);
                    // Adds suffixes 1 through 7. The example gives "DLX1234-1" to "DLX1234-7", the
                    // input colour included.
                    for (int i = 1; i < 8; i++) {
                        colorNames.add(String.format(Locale.CANADA, "%s%d", base, i));
                    }
                }
                break;
            case 1: // dramatic
                colorNames.add(querySchemeColumn(colorNumber, "dramatic_1"));
                colorNames.add(querySchemeColumn(colorNumber, "dramatic_2"));
                break;
            case 2: // harmonized
                colorNames.add(querySchemeColumn(colorNumber, "harmony_1"));
                colorNames.add(querySchemeColumn(colorNumber, "harmony_2"));
                break;
            case 3: // neutral comp
                colorNames.add(querySchemeColumn(colorNumber, "neutral_complement"));
                break;
            case 4: // neutral split
                colorNames.add(querySchemeColumn(colorNumber, "neutral_split_1"));
                colorNames.add(querySchemeColumn(colorNumber, "neutral_split_2"));
                break;
            case 5: // triadic
                colorNames.add(querySchemeColumn(colorNumber, "triadic_1"));
                colorNames.add(querySchemeColumn(colorNumber, "triadic_2"));
                break;
            case 6: // complementary
                colorNames.add(querySchemeColumn(colorNumber, "complementary"));
                break;
            case 7: // split comp
                colorNames.add(querySchemeColumn(colorNumber, "split_complementary_1"));
                colorNames.add(querySchemeColumn(colorNumber, "split_complementary_2"));
                break;
        }
        // List.remove drops only the first "" entry. Any other empty name goes on to
        // findLibraryColor and is kept only if some library row has that number.
        colorNames.remove("");
        // query colors
        for (String colorName : colorNames) {
            // Numbers with no library row are skipped, so the result can hold fewer colours than
            // the scheme names.
            Paint2 color = findLibraryColor(colorName);
            if (color != null) {
                // Marks each colour as coming from a scheme instead of a scan.
                color.colorSource = "palette";
                colors.add(color);
            }
        }
        return colors;
    }

    /**
     * Stores a Paint2 as a new swatch row. The chip columns are not written, so swatches read back
     * with those fields null.
     */
    public void insertSwatch(Paint2 paint) {
        ContentValues cv = new ContentValues();
        // The _id is not put, so the row gets a new key from the table.
        cv.put("duplicate_id", paint.duplicateId);
        cv.put("country", paint.country);
        cv.put("province", paint.province);
        cv.put("brand_name", paint.brand);
        cv.put("color_family_en", paint.colorFamily);
        cv.put("color_family_fr", paint.colorFamilyFr);
        cv.put("collection_name_en", paint.collection);
        cv.put("collection_name_fr", paint.collectionFr);
        cv.put("color_name_en", paint.name);
        cv.put("color_name_fr", paint.nameFr);
        cv.put("color_number", paint.number);
        cv.put("reference_L", paint.labValues[0]);
        cv.put("reference_a", paint.labValues[1]);
        cv.put("reference_b", paint.labValues[2]);
        // Stores whatever getHexColor returns, which querySwatches passes back through
        // setHexColor.
        cv.put("hex", paint.getHexColor());
        // Reads scanLabValues directly, so the array must exist and hold at least three values.
        cv.put("scan_L", paint.scanLabValues[0]);
        cv.put("scan_A", paint.scanLabValues[1]);
        cv.put("scan_B", paint.scanLabValues[2]);
        cv.put("customer_name", paint.customerName);
        cv.put("room_name", paint.roomName);
        cv.put("note_user", paint.note);
        // Goes through the content resolver, not the cached connection, like the CSV import does.
        context.getContentResolver().insert(ContentUris2.swatchesUri, cv);
        // save preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("last_customer", paint.customerName);
        editor.putString("last_room", paint.roomName);
        // apply saves the last customer and room in the background and does not wait for the
        // write.
        editor.apply();
    }

    /**
     * Only swatches that match both customer and room are removed.
     */
    public void deleteRoomSwatches(String customerName, String roomName) {
        String sql = "DELETE FROM swatches_list WHERE customer_name = ? AND room_name = ?";
        String selection[] = {customerName, roomName};
        database.execSQL(sql, selection);
    }

    /**
     * Returns the rows for one room of one customer, fully mapped by querySwatches.
     */
    public ArrayList<Paint2> getRoomSwatches(String customerName, String roomName) {
        String sql = "SELECT * FROM swatches_list WHERE customer_name =  ? AND room_name = ?";
        String selection[] = {customerName, roomName};
        return querySwatches(sql, selection);
    }

    /**
     * Renaming is limited to one customer, so a room with the same name under another customer is
     * untouched.
     */
    public void renameRoom(String customerName, String fromRoom, String toRoom) {
        String sql = "UPDATE swatches_list SET room_name = ? WHERE room_name = ? AND customer_name = ?";
        String selection[] = {toRoom, fromRoom, customerName};
        database.execSQL(sql, selection);
    }

    /**
     * Removes a single swatch by its row id, the value querySwatches puts in Paint2.order.
     */
    public void deleteSwatch(int id) {
        // Formats with Locale.US so the id always comes out as ASCII digits in the SQL, whatever
        // the device locale.
        String sql = "DELETE FROM swatches_list WHERE _id = " + String.format(Locale.US, "%d", id);
        database.execSQL(sql);
    }

    /**
     * Replaces any earlier listener. Passing null stops the notification.
     */
    public void setImportListener(OnImportListener listener) {
        importListener = listener;
    }

    /**
     * Returns the same shared connection as getWritableDatabase. It opens the database first if it
     * is not already open.
     */
    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }
}
