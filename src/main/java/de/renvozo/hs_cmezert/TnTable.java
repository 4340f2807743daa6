/*
 * Wraps an SQLite database handle to create, fill, query and clear the tn table, whose rows hold a
 * project, names, salutation, title and barcode. The barcode lookup turns the cursor's current row
 * into a TnTableItem, using id 0 and "n/a" when nothing matched. Rows go in one at a time through
 * ContentValues in add, or in bulk through a compiled insert that prepareAdd2 must build before
 * add2 is called. refreshData uses that second path to replace one project's rows with 10000
 * random participants inside one transaction. The static onCreate builds the schema plus a barcode
 * index, and onUpgrade drops the table with all its data before rebuilding it.
 */
package de.renvozo.hs_cmezert;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import de.renvozo.libraries.MyUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

// this class contains methods to modify from table tn in our sqlite-database
public class TnTable
{
    /**
     * Handle given by the caller; every instance method runs its queries, deletes and inserts on
     * it.
     */
    private SQLiteDatabase database;

    /**
     * Compiled insert shared between prepareAdd2 and add2; it is null until prepareAdd2 runs, so
     * add2 called before that fails on the null reference.
     */
    private SQLiteStatement statement = null;

    public TnTable(SQLiteDatabase database)
    {
        this.database = database;
    } // public TnTable(SQLiteDatabase database)

    // create query for database-table tn and columns
    public static final String TABLE_TN = "tn";
    /**
     * Column names used by the schema, the queries and allTnColumns; SQLite fills _id itself on
     * insert because it is an autoincrement primary key.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PROJECT = "project";
    public static final String COLUMN_LASTNAME = "nachname";
    public static final String COLUMN_FIRSTNAME = "vorname";
    public static final String COLUMN_SALUTATION = "anrede";
    public static final String COLUMN_TITLE = "titel";
    public static final String COLUMN_BARCODE = "barcode";

    /**
     * Projection for lookups that fill a whole TnTableItem; cursorToTnTableItem reads each of
     * these columns by name, so every field it reads must be listed here.
     */
    private String[] allTnColumns = { COLUMN_ID //
        , COLUMN_PROJECT //
        , COLUMN_LASTNAME //
        , COLUMN_FIRSTNAME //
        , COLUMN_SALUTATION //
        , COLUMN_TITLE //
        , COLUMN_BARCODE //
        };

    /**
     * Schema run by onCreate; all six data columns are not null, so SQLite rejects any row that
     * carries a null value in one of them.
     */
    private static final String CREATE_TABLE_TN =
        "create table "//
            + TABLE_TN//
            + "("//
            + COLUMN_ID
            + " integer primary key autoincrement, "//
            + COLUMN_PROJECT + " text not null, "//
            + COLUMN_LASTNAME + " text not null, "//
            + COLUMN_FIRSTNAME + " text not null, "//
            + COLUMN_SALUTATION + " text not null, "//
            + COLUMN_TITLE + " text not null, "//
            + COLUMN_BARCODE + " text not null"//
            + " );";

    // build a TnTableItem from a cursor
    private TnTableItem cursorToTnTableItem(Cursor cursor)
    {
        // Reads the row the cursor is on now, so the caller must already have moved it to the
        // first row; only the row count decides whether defaults are used.
        TnTableItem tn = new TnTableItem();

        // check for cursor row count, if 0 nothing was found
        Boolean foundRecord = false;
        // Any match counts, and with several rows only the current one is read; an empty result
        // gives a non-null item with id 0 and every text field set to "n/a".
        if (cursor.getCount() >= 1)
        {
            foundRecord = true;
        }

        // if record was found, retrieve data from cursor, else set default values
        tn.setid(foundRecord ? cursor.getLong(cursor.getColumnIndex(TnTable.COLUMN_ID)) : 0);
        tn.setproject(foundRecord ? cursor.getString(cursor.getColumnIndex(TnTable.COLUMN_PROJECT)) : "n/a");
        tn.setlastname(foundRecord ? cursor.getString(cursor.getColumnIndex(TnTable.COLUMN_LASTNAME)) : "n/a");
        tn.setfirstname(foundRecord ? cursor.getString(cursor.getColumnIndex(TnTable.COLUMN_FIRSTNAME)) : "n/a");
        tn.setsalutation(foundRecord ? cursor.getString(cursor.getColumnIndex(TnTable.COLUMN_SALUTATION)) : "n/a");
        tn.settitle(foundRecord ? cursor.getString(cursor.getColumnIndex(TnTable.COLUMN_TITLE)) : "n/a");
        tn.setbarcode(foundRecord ? cursor.getString(cursor.getColumnIndex(TnTable.COLUMN_BARCODE)) : "n/a");

        return tn;
    } // private TnTableItem cursorToTnTableItem(Cursor cursor)

    // retrieve first table record for column tn.barcode
    public TnTableItem retrieveFirstByBarcode(String aBarcode)
    {
        // Looks up by barcode with the value bound as a parameter, served by the barcode index
        // from onCreate; no order is given, so which of several rows sharing a barcode comes first
        // is left to SQLite.
        Cursor cursor = database.query(TABLE_TN,
            allTnColumns, COLUMN_BARCODE + "=?", new String[] { String.valueOf(aBarcode) },
            null, null, null);

        // Moves onto the first row if there is one; on an empty result the move fails and
        // cursorToTnTableItem falls back to defaults through its count check.
        cursor.moveToFirst();
        TnTableItem tn = new TnTableItem();

        tn = cursorToTnTableItem(cursor);

        // The item is fully built before the cursor is closed, so it holds no link to the cursor
        // afterwards.
        cursor.close();

        return tn;
    } // public TnTableItem retrieveFirstByBarcode(String aBarcode)

    // method for add a tn
    public long add(String myproject, String mylastname, String myfirstname, String mysalutation, String mytitle,
        String mybarcode)
    {
        // Builds the row by column name; _id is left out so that SQLite assigns it.
        ContentValues values = new ContentValues();
        values.put(COLUMN_PROJECT, myproject);
        values.put(COLUMN_LASTNAME, mylastname);
        values.put(COLUMN_FIRSTNAME, myfirstname);
        values.put(COLUMN_SALUTATION, mysalutation);
        values.put(COLUMN_TITLE, mytitle);
        values.put(COLUMN_BARCODE, mybarcode);

        // Returns the new row id, or -1 when SQLite rejects the insert, for example because a
        // not-null column got a null value.
        long insertid = database.insert(TABLE_TN, null, values);
        return (insertid);
    } // public long add(String myproject, String mylastname, String myfirstname, String mysalutation, String mytitle, String mybarcode)

    // prepare method for add2 a tn
    public void prepareAdd2()
    {
        // Same six columns in the same order as the parameter indexes 1 to 6 bound in add2;
        // changing one side without the other puts values into the wrong columns.
        String sql = "INSERT INTO " + TABLE_TN + "(" + COLUMN_PROJECT + "," + COLUMN_LASTNAME + "," + COLUMN_FIRSTNAME
            + "," + COLUMN_SALUTATION + "," + COLUMN_TITLE + "," + COLUMN_BARCODE + ")" + "  VALUES (?,?,?,?,?,?);";
        // Closes a statement left from an earlier call before compiling a new one, so repeated
        // preparing does not leave the old statement open.
        if (statement != null) statement.close();
        statement = database.compileStatement(sql);
    } // public void prepareAdd2()

    // method2 for add a tn
    public void add2(String myproject, String mylastname, String myfirstname, String mysalutation, String mytitle,
        String mybarcode)
    {
        // Clears the previous row's values first, so every call reuses the one compiled statement
        // with only its own six values bound.
        statement.clearBindings();
        // bindString throws on a null argument, so every value must be non-null; an empty string
        // is allowed, as the first entry of titles shows.
        statement.bindString(1, myproject);
        statement.bindString(2, mylastname);
        statement.bindString(3, myfirstname);
        statement.bindString(4, mysalutation);
        statement.bindString(5, mytitle);
        statement.bindString(6, mybarcode);
        // Runs the insert without returning the new id; unlike add, a constraint failure surfaces
        // here as an exception rather than as -1.
        statement.execute();
    } // public void add2(String myproject, String mylastname, String myfirstname, String mysalutation, String mytitle, String mybarcode)

    // delete all participants from tn for project
    public void deleteForProject(String aProject)
    {
        // Removes only the rows whose project equals the bound value; rows of other projects stay.
        database.delete(TABLE_TN, COLUMN_PROJECT + "=?", new String[] { String.valueOf(aProject) });
    } // public void deleteForProject(String aProject)

    // class attributes
    private static final String ALLOWED_CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    // generate random string with given length
    private static String getRandomString(int sizeOfRandomString)
    {
        // A fresh Random per call picks each character independently from the 36 allowed ones, so
        // a 10-character result has 36^10 possible values, and nothing here checks for duplicates.
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        // A size of zero or less skips the loop and gives an empty string.
        for (int i = 0; i < sizeOfRandomString; ++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    } // private static String getRandomString(int sizeOfRandomString)

    // random generation of the firstnames
    private static final String[] firstnames_male = { "Léon", "Elias", "André", "René", "Alexander", "Daniel",
        "Michael", "Julian", "Luca", "Jonas", "David", "Linus", "Thomas", "Noah", "Kevin", "Simon", "Lukas",
        "Andreas", "Christian", "Jérôme", "Jan", "Markus", "Emil", "Florian", "Tobias", "Liam", "Paul", "Maria", "Tim",
        "Felix", "Samuel", "Stefan", "Benjamin", "Marcel", "Sebastian", "Levi", "Peter", "Patrick", "Fabian", "Martin" };

    /**
     * Picked only when the random gender flag is false, together with salutations_female.
     */
    private static final String[] firstnames_female = { "Amélie", "Julia", "Laura", "Anna", "Sarah", "Emma",
        "Joséphine", "Lina", "Lea", "Lena", "Lisa", "Samira", "Selina", "Elena", "Sophie", "Emilia", "Vanessa", "Hannah",
        "Nina", "Alina", "Sandra", "Mia", "Jana", "Leonie", "Johanna", "Lara", "Luisa", "Linnéa", "Marie", "Sophia",
        "Melanie", "Nele", "Claudia", "Jessica", "Melina", "Sabrina", "Elisabeth", "Katharina", "Franziska", "Michelle" };

    // random generation of the lastname
    private static final String[] lastnames = { "Müller", "Schmidt", "Schneider", "Fischer", "Weber", "Meyer",
        "Wagner", "Becker", "Schulz", "Hoffmann", "Schäfer", "Koch", "Bauer", "Richter", "Klein", "Wolf", "Schröder",
        "Neumann", "Schwarz", "Zimmermann", "Braun", "Krüger", "Hofmann", "Hartmann", "Lange", "Schmitt", "Werner",
        "Schmitz", "Krause", "Meier", "Lehmann", "Schmid", "Schulze", "Maier", "Köhler", "Herrmann", "König", "Walter",
        "Mayer", "Huber", "Kaiser", "Fuchs", "Peters", "Lang", "Scholz", "Möller", "Weiß", "Jung", "Hahn", "Schubert",
        "Vogel", "Friedrich", "Keller", "Günther", "Frank", "Berger", "Winkler", "Roth", "Beck", "Lorenz", "Baumann",
        "Franke", "Albrecht", "Schuster", "Simon", "Ludwig", "Böhm", "Winter", "Kraus", "Martin", "Schumacher",
        "Krämer", "Vogt", "Stein", "Jäger", "Otto", "Sommer", "Groß", "Seidel", "Heinrich", "Brandt", "Haas",
        "Schreiber", "Graf", "Schulte", "Dietrich", "Ziegler", "Kuhn", "Kühn", "Pohl", "Engel", "Horn", "Busch",
        "Bergmann", "Thomas", "Voigt", "Sauer", "Arnold", "Wolff", "Pfeiffer" };

    // salutations
    private static final String[] salutations_male = { "Herr" };
    /**
     * Each salutation array has one entry, so the random index into it is always 0 and the
     * salutation follows only the gender flag.
     */
    private static final String[] salutations_female = { "Frau" };

    // random generation of the titles
    private static final String[] titles = { "", "Dipl.-Archivar", "Dipl.-Betriebsw.", "Dipl.-Bibl.",
        "Dipl.-Bioinf.", "Dipl.-Bioing.", "Dipl.-Biomath.",
        "Dipl.-Chem.", "Dipl.-Des.", "Dipl.-Dok.", "Dipl.-Dolm.", "Dipl.-Energiewirt", "Dipl.-Ergotherapeut",
        "Dipl.-oec.-troph.",
        "Dipl.-Fachübersetzer", "Dipl.-Finw.", "Dipl.-Forsting.", "Dipl.-Freizeitwiss.",
        "Dipl. Gartenbau-Ing.", "Dipl.-Ges.oec.", "Dipl.-Immobilienw.", "Dipl.-Inf. (FH) oder", "Dipl.-Inform.",
        "Dipl.-Inf.-Wirt. (FH) oder", "Dipl.-Infw.", "Dipl.-Ing.", "Dipl.-Journ.", "Dipl.-Kffr.", "Dipl.-Kfm.",
        "Dipl.-Komm.Psych.", "Dipl.-Kult.arb.",
        "Dipl.-Künstler", "Dipl.-Kunsttherap.", "Dipl.-Logist.", "Dipl.-Math.", "Dipl.-Medieninform.",
        "Dipl.-Medienök.", "Dipl.-Medienw.", "Dipl.-Mediator", "Dipl.-Museol.", "Dipl.-Musiktherap.", "Dipl.-Naut.",
        "Dipl.oec.troph", "Dipl.-Online-Journalist", "Dipl.-Pfl.", "Dipl.-Pflegew.", "Dipl.-Pflegepäd.",
        "Dipl.-Physiotherapeut",
        "Dipl.-Red.", "Dipl.-Rel.-päd.", "Dipl.-Rest.", "Dipl.-Reha-psych.", "Dipl.-Rpfl.", "Dipl.-Soz.Arb.",
        "Dipl.-Soz.jur.", "Dipl.-Soz.Päd.", "Dipl.-Soz.-wirt", "Dipl.-Techn.", "Dipl.-Übers.", "Dipl.-Vers.-Betriebsw.",
        "Dipl.-Verww.", "Dipl.-Verw.-Betriebsw.", "Dipl.-Verw.-Manager", "Dipl.-Volksw.", "Dipl.-Wirt.-Inf.",
        "Dipl.-Wi.-Inform.", "Dipl.-Wirtsch.-Ing.", "Dipl.-Wirt.-Ing.", "Dipl.-Wi.Jur.", "Dipl.-Wirtschaftspsych.",
        "Dipl.-Wirt.-Übers.(FH)", "Dipl.-Anim.", "Dipl.-Arch.", "Dipl.-Des.", "Dipl.-Film- u. Fernsehdram.",
        "Dipl.-Film- u. Fernsehwirt.", "Dipl.-Filmkomp.", "Dipl. Freie Kunst", "Dipl.-Ing.", "Dipl.-Kam.",
        "Dipl. Kunstpädagogik", "Dipl.-Kunst.-Päd.", "Dipl.-Rest.", "Dipl. Mus.", "Dipl.-Mus.-Päd.", "Dipl.-Musikl.",
        "Dipl.-Schau.", "Dipl.-Schnittm.", "Dipl.-Szeneb.", "Dipl.-Szenem.", "Dipl.-Tonm.", "Dipl. Vis. Komm.",
        "Dipl.agr.biol.", "Dipl.agr.oec.", "Dipl.-Angl.", "Dipl.-Arch.", "Dipl.-Berufspäd.", "Dipl.-Betriebsw.",
        "Dipl.-Bibl.", "Dipl.-Biochem.", "Dipl.-Bioinf.", "Dipl.-Biol.", "Dipl.-Biol.",
        "Dipl.-Biotechnol.", "Dipl.-Braumeister", "Dipl.-Chem.", "Dipl.-Chem.-Ing.", "Dipl.-Chem.oec.", "Dipl.-Comp.-Math.",
        "Dipl.-Demogr.", "Dipl.-Des.", "Dipl.-Dolm.", "Dipl.-Dram.", "Dipl.-Forstw.", "Dipl.-Geogr.", "Dipl.-Geoinf.",
        "Dipl.-Geol.", "Dipl.-Geoökol.", "Dipl.-Geophys.", "Dipl.-Germ.", "Dipl.-Geront.", "Dipl.-Ges.oec.", "Dipl.-Ghl.",
        "Dipl. GDFS", "Dipl.-Gwl.", "Dipl.-Gyml.", "Dipl.-Hdl.", "Dipl.-Heilpäd.", "Dipl.-Hist.", "Dipl.-Holzwirt",
        "Dipl.-Humanbiologe", "Dipl. human. biol.", "Dipl.-Hydrol.", "Dipl.-Inf. oder Dipl.-Inform.", "Dipl.-Inform. Med.",
        "Dipl.-Inf.Wirt/Inform.Wirt", "Dipl.-Inf.wiss", "Dipl.-Ing.", "Dipl.-Ing.-Inf.", "Dipl.-Ing. agr.", "Dipl.-Ing. oec.",
        "Dipl.-Ing.-Päd.", "Dipl.-Ing. silv.", "Dipl.-jur. oder Dipl.-Jur.", "Dipl.-Journ.", "Dipl.-Kff. oder Dipl.-Kffr.",
        "Dipl.-Kfm.", "Dipl.-Kfm. t.o.", "Dipl.-Komm.-Wirt", "Dipl.-Krim.", "Dipl.-Krim.", "Dipl.-Kult.", "Dipl.-Kult.Päd.",
        "Dipl.-Kult.Man.", "Dipl.-Kulturwirt", "Dipl.-Künstler", "Dipl.-Kunstpädagoge", "Dipl.-Landsch.-Ökol.",
        "Dipl.-Lebensmittelchem.", "Dipl.-Lehrer", "Dipl.-Ling.", "Dipl.-LMChem.", "Dipl.-LM-Ing.", "Dipl.-Logist.",
        "Dipl.-Math.", "Dipl.-Math. oec. oder Dipl.-Wi.-Math.", "Dipl.-Math.techn.", "Dipl.-Med.", "Dipl.-Vet.-Med.",
        "Dipl.-Med. Päd.", "Dipl.-Medienberater", "Dipl.-Mediengestalter", "Dipl.-Medieninf.",
        "Dipl.-Medienprakt.", "Dipl.-Medienwirt", "Dipl.-Medienwiss.", "Dipl.-Met.", "Dipl.-Mot.",
        "Dipl.-Mol.Med.", "Dipl.-Mikrobiol.", "Dipl.-Mil.", "Dipl.-Min.", "Dipl.-NanoSc.", "Dipl.-Nat.", "Dipl.-Hist.Sc", "Dipl.-Neurowiss.", "Dipl.oec.troph.",
        "Dipl.-Oec.", "Dipl.-Ök.", "Dipl.-oen.", "Dipl.-Orient.", "Dipl.-Oz.", "Dipl.-Päd.", "Dipl.-PGW",
        "Dipl.-Pharm.", "Dipl.-Phil.", "Dipl.-Phys.", "Dipl.-Phys.", "Dipl.-Phys.Ing.", "Dipl.-Phys. oec.", "Dipl.-Pol.", "Dipl.-Pr\ufffdhist.", "Dipl.-Psych.",
        "Dipl.-Reg.-Wiss.", "Dipl.-Reh.-Päd.", "Dipl. rer. com.", "Dipl. rer. oec.", "Dipl.rer.pol.", "Dipl.-Rom.", "Dipl. sc. pol. Univ.",
        "Dipl.-Sicherheits.-Ing.", "Dipl.-Soz.Ök.", "Dipl.-Soz.", "Dipl.-Soz. tech.", "Dipl.-Sozialpäd.", "Dipl.-Sozw.", "Dipl.-Sozialwiss.",
        "Dipl.-Sporting.", "Dipl.-Sportl.", "Dipl.-SpOec.", "Dipl.-Sportwiss.", "Dipl.-Sprechwiss.", "Dipl.-Staatswiss.", "Dipl.-Stat.",
        "Dipl.-Stom.", "Dipl.-Stomat.", "Dipl.-Systemwiss.", "Dipl.-Tech. Math.", "Dipl.-Technoinform.", "Dipl.-Theol.", "Dipl.-Troph.",
        "Dipl.-Übersetzer", "Dipl.-Umweltwiss.", "Dipl.-UWT", "Dipl.-Verk.wirtsch.", "Dipl.-Verw. Wiss.", "Dipl.-Volksw.", "Dipl.-Wirt.", 
        "Dipl.-Wirtchem.", "Dipl.-Wirt.-Inf.", "Dipl. iur .oec. univ.", "Dipl.-Wigeo.", "Dipl.-Wirtl.", "Dipl.-Wiss.org.", "Dipl.-WiWi.", "Dr. agr.",
        "Dr. biol. hum.", "Dr. cult.", "Dr. diac.", "Dr. disc. pol.", "Dr.-Ing.", "Dr. iur.", "Dr. iur. can.", "Dr. iur. et rer. pol.", "Dr. iur. utr.",
        "Dr. math.", "Dr. med.", "Dr. med. dent.", "Dr. med. vet.", "Dr. mus.", "Dr. nat. med.", "Dr. nat. techn.", "Dr. oec.", "Dr. oec. publ.",
        "Dr. oec. troph.", "Dr. paed.", "Dr. pharm.", "Dr. phil.", "Dr. phil. in art.", "Dr. phil. nat.", "Dr. PH", "Dr. rer. agr.", "Dr. rer. biol. hum.",
        "Dr. rer. biol. vet.", "Dr. rer. cult.", "Dr. rer. cur.", "Dr. rer. forest.", "Dr. rer. hum.", "Dr. rer. hort.", "Dr. rer. med.", "Dr. rer. medic.",
        "Dr. rer. merc.", "Dr. rer. mont.", "Dr. rer. nat.", "Dr. rer. oec.", "Dr. rer. physiol.", "Dr. rer. pol.", "Dr. rer. publ.", "Dr. rer. rel.",
        "Dr. rer. sec.", "Dr. rer. silv.", "Dr. rer. soc.", "Dr. rer. tech.", "Dr. sc. agr.", "Dr. sc. hum.", "Dr. sc. med.", "Dr. sc. mus.",
        "Dr. sc. oec.", "Dr. sc. pol.", "Dr. sc. soc.", "Dr. Sportwiss.", "Dr. theol.", "Dr. troph.", "DDr.", "Dr. des.", "Dr. habil.", "Dr. mult.", "Dr. h. c. mult.",
        "D.", "Dr. h. c.", "Dr. e. h.", "ao. Univ.-Prof.", "apl. Prof.", "Ass.-Prof.", "Hon.-Prof.", "Jun.-Prof.", "o. Univ.-Prof.", "Prof.", "Prof. em.",
        "Prof. h. c.", "Prof. i. K.", "Univ.-Prof."
        };
    
    // refresh tn table for project with 10000 randomly generated participants
    public void refreshData(String aProject, Date aToday)
    {
        String tmpFirstname;
        String tmpLastname;
        String tmpSalutation;
        String tmpTitle;
        String tmpBarcode;
        
        // One Random drives gender, names and title; barcodes come from the separate Random inside
        // getRandomString.
        Random tmpRandom = new Random();
        Boolean tmpMale;
        
        // Deletes the rows of aProject only, before the new rows go in.
        deleteForProject(aProject);
        // Must run before the loop so add2 has a compiled statement; it also replaces any
        // statement left over from an earlier call.
        prepareAdd2();
        // Start time for the log line at the end; the measured span covers the transaction with
        // all inserts but not the delete above.
        long tmpStartTime = System.currentTimeMillis();

        // All 10000 inserts share one transaction, so they are committed together at
        // endTransaction rather than one by one.
        database.beginTransaction();
        // Fixed count of 10000 rows per call, each stored under aProject.
        for (int i = 0; i < 10000; i++)
        {
            // The flag selects matching first-name and salutation arrays, so a row never pairs a
            // name from the female list with "Herr" or one from the male list with "Frau".
            tmpMale = tmpRandom.nextBoolean();
            // Barcodes are not checked against existing ones, so two rows may share one;
            // retrieveFirstByBarcode then returns just one of them.
            tmpBarcode = getRandomString(10);
            tmpLastname = lastnames[tmpRandom.nextInt(lastnames.length)];
            
            if (tmpMale)
            {
                tmpFirstname = firstnames_male[tmpRandom.nextInt(firstnames_male.length)];
                tmpSalutation = salutations_male[tmpRandom.nextInt(salutations_male.length)];
            }
            else
            {
                tmpFirstname = firstnames_female[tmpRandom.nextInt(firstnames_female.length)];
                tmpSalutation = salutations_female[tmpRandom.nextInt(salutations_female.length)];
            }
            
            // Index 0 of titles is the empty string, so some rows get no title while still
            // satisfying the not-null column.
            tmpTitle = titles[tmpRandom.nextInt(titles.length)];

            add2(aProject, tmpLastname, tmpFirstname, tmpSalutation, tmpTitle, tmpBarcode);
        }
        // Marks success so that endTransaction commits; without this call endTransaction would
        // roll back every insert.
        database.setTransactionSuccessful();
        database.endTransaction();

        MyUtils.myLog("DBINSERT", "Time: " + (System.currentTimeMillis() - tmpStartTime) + "ms");
    } // public void refreshData(String aProject, Date aToday)

    // delete all records for tn table
    public void deleteAll()
    {
        // A null where-clause deletes every row of every project; the table and its index stay in
        // place.
        database.delete(TABLE_TN, null, null);
    } // public void deleteAll()

    // get all tn barcodes for given project
    public List<String> getAllTnBarcodes(String aProject)
    {
        // Starts empty, so a project with no rows gives an empty list rather than null.
        List<String> anAllTnBarcodeList = new ArrayList<String>();
        String columnName = COLUMN_BARCODE;

        // project
        Cursor cursor = this.database.query(TABLE_TN,
            new String[]
                {
                    columnName
                } // columns
                ,
                TnTable.COLUMN_PROJECT + "=?" // selection
                , new String[] { String.valueOf(aProject) }, null, null,
                null); // groupby, having, orderby)

        // Positions on the first row; with no rows the cursor is already after the last, so the
        // loop below runs zero times.
        cursor.moveToFirst();

        while (!cursor.isAfterLast())
        {
            // Reads by name from the one-column projection; the list order is whatever SQLite
            // returns, as no order is given.
            anAllTnBarcodeList.add(cursor.getString(cursor.getColumnIndex(columnName)));
            cursor.moveToNext();
        } // while ( !cursor.isAfterLast() )

        cursor.close();

        return anAllTnBarcodeList;
    } // public List<String> getAllTnBarcodes(String aProject)

    // create tn table and its barcode index
    public static void onCreate(SQLiteDatabase database)
    {
        // Creates the table first, because the index statement refers to it.
        database.execSQL(CREATE_TABLE_TN);
        // The index speeds the equality lookup in retrieveFirstByBarcode; it does not enforce
        // unique barcodes.
        database.execSQL("CREATE INDEX tn_idx ON " + TABLE_TN + "(" + COLUMN_BARCODE + ")");
    } // public static void onCreate(SQLiteDatabase database)

    // drop and recreate tn table during database update
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // Logs a warning, then drops the table so every stored row is lost, and rebuilds it with
        // the current schema.
        Log.w(SessionTable.class.getName(),
            "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

        // IF EXISTS lets this run even when the table was never created.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_TN);
        onCreate(database);
    } // public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)

} // public class TnTable
