import com.dassault_systemes.iPLMBusinessLogicsOnTypes.PLMBusinessLogicsOnTypes;
import com.dassault_systemes.iPLMDictionary.core.implementation.IPLMCoreDictionaryImpl;
import com.dassault_systemes.iPLMDictionaryCoreItf.IPLMDictionaryCoreFactory;
import com.dassault_systemes.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.dassault_systemes.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.dassault_systemes.iPLMDictionaryUnification.IPLMDictionaryJson;
import com.dassault_systemes.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryMqlCommand;
import com.dassault_systemes.iPLMDictionaryUnification.util.IPLMDicoUtils;
import com.dassault_systemes.knowledge_itfs.IKweInstance;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.jsystem.util.Sys;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.json.JsonObject;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.JPO;
import matrix.db.MQLCommand;
import matrix.db.PathQuery;
import matrix.db.PathQueryIterator;
import matrix.db.PathWithSelect;
import matrix.db.Query;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class emxPLMDictionaryProgram_mxJPO
{
    private IPLMDictionaryPublicItf _dico = null;
    /* tracing level (to be set in log4j configuration file
     * e.g.  
     *  <logger name="PLMDictionaryJPO"> 
     *   <level value="DEBUG"/> -- will be at debug 
     *   <appender-ref ref="PLMDictionaryAppender"/> 
     *  </logger> 
     */
    private static String _traceName           = "PLMDictionaryJPO";
    /**
     * These strings are slf4j logger names, so the logging configuration must use the same names.
     */
    private static String _traceMigrMVal       = "PLMDictionaryMigrMVal";
    private static String _traceMigrNoName     = "PLMDictionaryMigrNoName";
    private static String _traceMigrNoBasics   = "PLMDictionaryMigrNoBasics";
    private static String _traceRemoveIRPCCusto   = "PLMDictionaryRemoveIRPCCusto";
    private static String _traceUpdatemxTNR      = "PLMDictionaryUpdatemxTNR";
    //used in resetVaultToDefault
    private static final boolean isResetVaultDeactivated = (Sys.getEnvEx("NO_ENABLE_MULTI_VAULT")!=null) ;
    /* Constantes relatives  à la gestion des rejeux de migration
     */
    private static final String MARKER_TYPE = "VPLMDataMigration";
    /**
     * These marker names are the names of database objects. Renaming one hides the records of
     * earlier runs, and the matching migration would then run again.
     */
    private static final String MARKER_NAME = "KWDDMAMValAttributes";
    private static final String MX_MIGSTATUS_ATTR = "VPLMsys/MigrationStatus";
    private static final String NOT_STARTED = "NOT_STARTED";
    private static final String FINISHED_STATUS = "FINISHED";
    private static final String ON_GOING = "ON_GOING";
    private static final String MARKER_NAME_NONAME = "KWDDMANoNameMapping";    
    private static final String MARKER_NAME_REMOVEIRPCCUSTO = "PLMDictionaryRemoveIRPCCusto";
    /**
     * @param context the eMatrix <code>Context</code> object.
     * @param args holds input arguments.
     * @throws Exception if the operation fails.
     */
    public emxPLMDictionaryProgram_mxJPO(Context context,
            String[] args) throws Exception {

        // Each instance holds the dictionary given by the public factory at construction time.
        _dico = (new IPLMDictionaryPublicFactory()).getDictionary();
    }

    /**
     * This method is used to invalidate dictionary cache.
     * @param context - user context.
     * 
     */
    public int invalidateCache(Context context, String[] args)
            throws MatrixException {

        Logger logger = LoggerFactory.getLogger(_traceName);
        logger.debug("invalidateCache : IPLMDictionaryPublicFactory got.");
        try {
            
            logger.debug("invalidateCache : PLMDictionary got.");
            _dico.invalidate(context, 3, null);
            long id = Thread.currentThread().getId();
            System.out.println("Thread '" + id + "' INFO: PLMDictionary cache reseted.");
        }
        catch ( Exception e ) {
            logger.debug("invalidateCache : Cannot get PLMdictionary  ");
            e.printStackTrace();
        }
        // Always returns 0; failures are only printed.
        return 0;

    }
    
    public byte[] buildDefinitionstream(Context context, String[] args) 
     throws MatrixException
    {
        
        System.out.println("get the PLM Dictionary Stream through JPO (Start)");
       
        IPLMDictionaryCoreFactory plmDicFty = new IPLMDictionaryCoreFactory();
        StringWriter stringWriter = new StringWriter();

        try {
 
            plmDicFty.getDictionary().buildDefinitionStream(context, new ArrayList<String>(),
                                   new ArrayList<String>(), stringWriter, false);
            stringWriter.flush();
            stringWriter.close();
            System.out.println("get the PLM Dictionary Stream through JPO (End)");
            // getBytes() with no argument uses the platform default charset.
            return stringWriter.getBuffer().toString().getBytes();

        } catch (Exception e) {
            throw new RuntimeException("Unable to get dictionary stream: "+e);

        }
       
       
    }    
    
    /**
     * Compile OOTD and create COF.
     * 
     * @param context
     * @param args - no args
     * @return boolean - reprensents the result of the compilation
     */
    public boolean compileOOTBDictionary(Context context, String[] args) throws Exception {

        boolean compilationResult = false;

        IPLMDictionaryJson plmDicoJson = new IPLMDictionaryJson(context);
        
        // Compilation  of the content and create the COFOOTB
        JsonObject joMain = plmDicoJson.jsonify("OOTB", null);
        // Only a non-null, non-empty compile result is stored and counts as success. It goes to
        // the database first, then to the COFOOTB file.
        if (joMain != null && !joMain.isEmpty()) {
            compilationResult = true;
            plmDicoJson.createJsonObjectInDatabase(joMain,"OOTB", null);

            // Create the COFOOTB file
            String path = plmDicoJson.getDictionaryPath("OOTB", true);
            plmDicoJson.writeToJsonFile(path, joMain, false);
        }

        return compilationResult;
    }

    /**
     * this method migrates all the multivalued attributes owned by elements declared in CXPs with IRPCCusto=TRUE that are NOT yet migrated.
     * 
     * note : it can be called MULTIPLE times. Instead of relying on a flag File on file system, we use the status attribute of a VPLMDataMigration
     * marker to avoid running the migration twice.
     * 
     * @param context
     * @param args
     * @return int the status of the migration process.
     * 
     */
    public int migrMValAttributes(Context context, String[] args) throws Exception {

        Logger logger = LoggerFactory.getLogger(_traceMigrMVal);
        logger.debug("migrMValAttributes : Start.");
        // This method opens and commits its own transactions, so the caller must not hold one
        // open.
        if ( context.isTransactionActive() ) {
            System.err.println("TRANSACTION MUST NOT BE ALREADY STARTED!! ");
            throw new Exception("TRANSACTION MUST NOT BE ALREADY STARTED!! ");
        }

        context.setApplication("VPLM");
        context.start(true, true, true);

        // get the Marker
        BusinessObject plmDataMigration = getMarker(context, MARKER_NAME);
        if ( null == plmDataMigration ) {
            plmDataMigration = createMarker(context, MARKER_NAME);
        }
        // check for migration status
        String migrationStatus = getMigrationStatus(context, MARKER_NAME);
        // Only FINISHED stops a rerun. A marker left ON_GOING by an interrupted run lets the whole
        // job run again from the start.
        if ( FINISHED_STATUS.equals(migrationStatus) ) {
            String message = "\n\n ENOVIA KWD/DMA multivalutated attributes migration already executed...\n\n";
            System.err.println(message);
            logger.debug(message);
            context.abort();
            return 0;
        }

        // otherwise we can execute the migration job.
        if ( NOT_STARTED.equals(migrationStatus) ) {
            // we set the marker to ON_GOING status.
            setMigrationStatus(context, MARKER_NAME, ON_GOING);
        }
        // The marker state is committed before the long work begins. This records ON_GOING even if
        // the script later fails or the process stops.
        context.commit();

        final Map<String, String> attrOwners = new HashMap<String, String>();
        final IPLMDictionaryMqlCommand cptExtract = new IPLMDictionaryMqlCommand();
        final IPLMDictionaryMqlCommand cptExtract2 = new IPLMDictionaryMqlCommand();
        final IPLMDictionaryMqlCommand existingMVAttriCpt = new IPLMDictionaryMqlCommand();
        final IPLMDictionaryMqlCommand cptTrans = new IPLMDictionaryMqlCommand();

        cptExtract.append("list package VPLMpac/* where 'property[IRPCCusto].value==\"TRUE\"' select member dump;");
        logger.debug("migrMValAttributes : Start.");

        // we query now for the list of multivalued attributes
        List<String> result1 = cptExtract.tokenizedMql(context, "\n");
        logger.debug("migrMValAttributes : # of objets to review " + result1.size() + ".");

        for (Iterator<String> pkgLineIt = result1.iterator(); pkgLineIt.hasNext();) {
            String pkgLine = pkgLineIt.next();
            // The tokenizer also returns each comma as its own token. Those tokens match none of
            // the prefixes below and are skipped, so each non-comma token is one whole member
            // entry.
            StringTokenizer memberTokens = new StringTokenizer(pkgLine, ",", true);// one triplet per member

            while( memberTokens.hasMoreElements() ) {
                String member = memberTokens.nextToken();
                if ( member.startsWith("type ") || member.startsWith("interface ")
                        || (member.startsWith("relationship ") && isAnInstance(member)) ) {

                    cptExtract2.append("print " + member + " select immediateattribute.name dump |;");

                    List<String> result2 = (List<String>) (List) cptExtract2.tokenizedMql(context);
                    for (Iterator<String> attPathIt = result2.iterator(); attPathIt.hasNext();) {
                        String attPath = attPathIt.next();
                        // let be sure that this attribute is not yet migrated.
                        String relPart = attPath.replaceFirst("VPLMatt/", "VPLMrel/");
                        existingMVAttriCpt.append("list relationship " + relPart + ';');
                        String mqlResult = existingMVAttriCpt.mql(context);
                        if ( mqlResult.isEmpty() ) {
                            continue; // no relationship holds the values of this attribute. Nothing to do.
                        }

                        // Assumes at least three '/'-separated parts: VPLMatt, the owner logical
                        // name, and the short name. A shorter path throws
                        // ArrayIndexOutOfBoundsException.
                        String[] attPathParts = attPath.split("/");
                        String ownerKind = "";
                        String attShortName = attPathParts[2];
                        String logicalName = attPathParts[1];
                        if ( member.startsWith("type") ) {
                            ownerKind = "type ";
                            // The map is keyed by attribute path. If two members list the same
                            // attribute, the later owner replaces the earlier one.
                            attrOwners.put(attPath, member.replace("type ", ""));
                        }
                        else if ( member.startsWith("interface") ) {
                            ownerKind = "extension ";
                            attrOwners.put(attPath, member.replace("interface ", ""));
                        }
                        else {
                            ownerKind = "instance ";
                            attrOwners.put(attPath, member.replace("relationship ", ""));
                        }
                        logger.debug("migrMValAttributes :" + attShortName + " is a multival att, it is owned by the " + ownerKind + " " + logicalName);

                    }
                }// end of test startsWith type
            }
        }

        String allAttTrans = "";

        for (Iterator<Map.Entry<String, String>> ownerIt = attrOwners.entrySet().iterator(); ownerIt.hasNext();) {
            Map.Entry<String, String> attrOwner = ownerIt.next();
            String attShortName = attrOwner.getKey().split("/")[2];
            String ownerPath = attrOwner.getValue();

            String ownerAdminType = "";
            String ownerLogicalname = "";
            // The owner must carry one of these three prefixes. Any other prefix throws before the
            // script is written, so nothing is run.
            if ( ownerPath.startsWith("VPLMtyp/") ) {
                ownerLogicalname = ownerPath.replace("VPLMtyp/", "");
                ownerAdminType = "type";
            }
            else {
                if ( ownerPath.startsWith("VPLMitf/") ) {
                    ownerLogicalname = ownerPath.replace("VPLMitf/", "");
                    ownerAdminType = "interface";
                }
                else {
                    if ( ownerPath.startsWith("VPLMrel/") ) {
                        ownerLogicalname = ownerPath.replace("VPLMrel/", "");
                        ownerAdminType = "relationship";
                    }
                    else {
                        System.out.println("migrMValAttributes :  cannot find the owner of " + ownerPath);
                        throw new MatrixException();
                    }
                }
            }

            String attributeFQName = "VPLMatt/" + ownerLogicalname + '/' + attShortName;
            // Each owner adds one block to the running script, so the final script holds every
            // collected attribute in map order. The order inside a block matters: the attribute is
            // detached from its owner, renamed to temp_<name>, copied back under the original
            // name, made multivalue and re-attached. Only then are the old values moved over and
            // the temporary attribute and relationship deleted.
            String attAllTrans = allAttTrans + "# treatement of " + attributeFQName + " in " + ownerPath + ";\n";
            attAllTrans += "start transaction;\n";

            // detach the attribute.
            attAllTrans += "mod " + ownerAdminType + " " + ownerPath + " remove attribute " + attributeFQName + ";\n";
            // change its name
            String tmpAttributeFQName = "temp_" + attributeFQName;
            attAllTrans += "mod attribute " + attributeFQName + " name " + tmpAttributeFQName + ";\n";
            // copy it
            attAllTrans += "copy attribute " + tmpAttributeFQName + " " + attributeFQName + ";\n";
            // make it multivalued
            attAllTrans += "mod attribute " + attributeFQName + " multivalue;\n";

            attAllTrans += "mod " + ownerAdminType + " " + ownerPath + " add attribute " + attributeFQName + ";\n";

            String relFQName = "VPLMrel/" + ownerLogicalname + '/' + attShortName;
            attAllTrans += "commit transaction;\n";
            // This line sits between a commit and the next start, so it runs outside the explicit
            // transaction blocks. It reads values from the temporary attribute through the
            // relationship, ordered by VPLMsys/RANK. For VPLMatt/X/y the script uses
            // temp_VPLMatt/X/y as source, VPLMrel/X/y as relationship and VPLMatt/X/y as target.
            attAllTrans += "transition attribute from " + tmpAttributeFQName + " relationship " + relFQName + " orderby VPLMsys/RANK to "
                    + attributeFQName + " cleanup;\n";
            attAllTrans += "start transaction;\n";
            attAllTrans += "delete attribute " + tmpAttributeFQName + ";\n";
            attAllTrans += "delete rel " + relFQName + ";\n";
            allAttTrans = attAllTrans + "commit transaction;\n";
        } // end of iterator

        logger.debug("migrMValAttributes : Migration script= " + allAttTrans);

        // write the script to the tmp directory
        String tmpFileFQName = getTmpDir() + "KWDDMAMigrMVal.mql";
        // With no qualifying attributes the script is empty; it is still written and run.
        try {
            FileWriter fwt = new FileWriter(tmpFileFQName);
            fwt.write(allAttTrans);
            fwt.close();
        }
        catch ( IOException e ) {
            e.printStackTrace();
            logger.debug("migrMValAttributes : End with error.");
            return 1;
        }

        logger.debug("migrMValAttributes : about to run " + tmpFileFQName);
        cptTrans.append("run " + tmpFileFQName + ";");
        // The script output is only logged. The marker below is set to FINISHED whatever the
        // script reported.
        String valueResult = cptTrans.mql(context);
        logger.debug("migrMValAttributes : Execution end. Result is : " + valueResult);
        logger.debug("migrMValAttributes : End.");

        // set the migration status to FINISHED in our DataMigration Marker.
        context.start(true, true, true);
        setMigrationStatus(context, MARKER_NAME, FINISHED_STATUS);
        context.commit();
        return 0;
    }

    /**
     * Returns true when the string holds exactly one '/', or none at all, because indexOf and
     * lastIndexOf are then equal. "relationship A/B" passes; "relationship A/B/C" does not.
     */
    private boolean isAnInstance(String member) {
        // true if there is only one '/'
        return member.indexOf("/") == member.lastIndexOf("/");
    }

    /*
     * Cette méthode sert à avoir le chemin temporaire du système où on peut créer les fichiers .mql. Car pour exécuter ces fichiers sous MQL, le fichier
     * doit exister dans le disque en dur.
     */
    private static String getTmpDir() {
        String filePath = System.getProperty("java.io.tmpdir");
        String pathSeparator = System.getProperty("file.separator");
        // Always ends the base directory with a separator before appending the sub-folder name.
        if ( !filePath.endsWith(pathSeparator) ) {
            filePath = filePath + pathSeparator;
        }

        filePath = filePath + "KWDDMAMMigration";

        File tmpDir = new File(filePath);
        if ( tmpDir.exists() )
        {
            filePath = filePath + pathSeparator;
        }
        else {
            // If the folder can neither be found nor created, no separator is added. The caller's
            // file name is then glued to "KWDDMAMMigration" inside the base temp directory, e.g.
            // KWDDMAMMigrationKWDDMAMigrMVal.mql.
            if ( tmpDir.mkdir() ) {
                filePath = filePath + pathSeparator;
            }
        }

        return filePath;
    }

    /**
     * The new marker starts in NOT_STARTED, with revision "---", vault "vplm" and policy
     * VPLMDataMigration_Policy.
     */
    private static BusinessObject createMarker(Context ctx, String name) throws MatrixException, IOException {
        AttributeList al = new AttributeList();
        al.addElement(new Attribute(new AttributeType(MX_MIGSTATUS_ATTR), NOT_STARTED));
        BusinessObject plmDM = new BusinessObject(MARKER_TYPE, name, "---", "vplm");
        plmDM.create(ctx, MARKER_TYPE + "_Policy", null, al);
        return plmDM;
    }

    /**
     * Looks up the marker in vault "vplm" by type (sub-types included) and exact name. It returns
     * null unless exactly one object matches, so a duplicated marker name is treated the same as a
     * missing one.
     */
    private static BusinessObjectWithSelect getMarker(Context ctx, String name) throws MatrixException {

        StringList sl = new StringList();
        sl.add("attribute[" + MX_MIGSTATUS_ATTR + "]");

        Query q = new Query();
        q.open(ctx);
        q.setVaultPattern("vplm");
        q.setBusinessObjectType(MARKER_TYPE);
        q.setWhereExpression("name == \"" + name + "\"");
        q.setExpandType(true);
        BusinessObjectWithSelectList marker = q.selectTmp(ctx, sl);
        if ( marker.size() == 1 ) {
            return (BusinessObjectWithSelect) marker.getElement(0);
        }

        return null;

    }

    /**
     * Re-reads the marker by name and rewrites only the status attribute. The marker must exist,
     * or this throws on null.
     */
    private static void setMigrationStatus(Context ctx, String name, String status) throws MatrixException, IOException {
        AttributeList al = new AttributeList();
        al.addElement(new Attribute(new AttributeType(MX_MIGSTATUS_ATTR), status));
        BusinessObjectWithSelect bows = getMarker(ctx, name);
        bows.setAttributeValues(ctx, al);
        bows.update(ctx);
    }

    /**
     * The marker must already exist. getMarker returns null when it finds none or several, and
     * this line then dereferences that null.
     */
    public static String getMigrationStatus(Context ctx, String name) throws MatrixException, IOException {
        return getMarker(ctx, name).getSelectData("attribute[" + MX_MIGSTATUS_ATTR + "]");
    }

    /**
     * this method update the package, attributes of the domain VPLM that have the 'IRPCCusto' property such that their names are the short name of it.
     * 
     * @param context
     * @param args
     * @return int the status of the migration process.
     * 
     */
    public int migrNoNameMapping(Context context, String[] args) throws Exception {

        Logger logger = LoggerFactory.getLogger(_traceMigrNoName);
        logger.debug("migrNoNameMapping : Start.");
        if ( context.isTransactionActive() ) {
            System.err.println("TRANSACTION MUST NOT BE ALREADY STARTED!! ");
            throw new Exception("TRANSACTION MUST NOT BE ALREADY STARTED!! ");
        }

        context.setApplication("VPLM");
        context.start(true, true, true);
        logger.debug("Transaction started.");
        // get the Marker
        BusinessObject plmDataMigration = getMarker(context, MARKER_NAME_NONAME);
        if ( null == plmDataMigration ) {
            plmDataMigration = createMarker(context, MARKER_NAME_NONAME);
        }
        logger.debug("Marker got.");

        // check for migration status
        String migrationStatus = getMigrationStatus(context, MARKER_NAME_NONAME);
        if ( FINISHED_STATUS.equals(migrationStatus) ) {
            String message = "\n\n ENOVIA KWD/DMA noNameMapping  migration already executed...\n\n";
            System.err.println(message);
            logger.debug(message);
            context.abort();
            return 0;
        }
        // otherwise we can execute the migration job.
        if ( NOT_STARTED.equals(migrationStatus) ) {
            logger.debug("About to set the marker to ON_GOING.");
            // we set the marker to ON_GOING status.
            setMigrationStatus(context, MARKER_NAME_NONAME, ON_GOING);
        }
        context.commit();
        logger.debug("Marker set to ON_GOING.");

        final IPLMDictionaryMqlCommand cptExtract = new IPLMDictionaryMqlCommand();
        final IPLMDictionaryMqlCommand cptExtract2 = new IPLMDictionaryMqlCommand();
        final IPLMDictionaryMqlCommand cptTrans = new IPLMDictionaryMqlCommand();
        System.out.println("NoName mapping migration not yet done for KWD and DMA");

        String allTrans = "";
        allTrans += "start transaction;\n";

        // Selecting name before member makes the package's own name the first token of each line.
        // The package branch below relies on that token.
        cptExtract.append("list package VPLMpac/* where 'property[IRPCCusto].value==\"TRUE\"' select name member dump;");

        List<String> result1 = cptExtract.tokenizedMql(context, "\n");
        logger.debug(" # of packages to review " + result1.size() + ".");

        for (Iterator<String> pkgLineIt = result1.iterator(); pkgLineIt.hasNext();) {
            String pkgLine = pkgLineIt.next();
            System.out.println("token :" + pkgLine);
            StringTokenizer memberTokens = new StringTokenizer(pkgLine, ",", true);// one triplet per member

            while( memberTokens.hasMoreElements() ) {
                String member = memberTokens.nextToken();
                System.out.println("member :" + member);
                if ( member.startsWith("type ") || member.startsWith("interface ")
                        || (member.startsWith("relationship ") && isAnInstance(member)) ) {

                    String adminType = "";
                    if ( member.startsWith("type") ) {
                        adminType = "type ";
                    }
                    else if ( member.startsWith("interface") ) {
                        adminType = "interface ";
                    }
                    else if ( member.startsWith("uniquekey") ) {
                        adminType = "uniquekey ";
                    }
                    else if ( member.startsWith("relationship") ) {
                        adminType = "relationship ";
                    }
                    else {
                        System.out.println("Unknown adminType " + member);
                    }

                    cptExtract2.append("print " + member + " select name immediateattribute.name dump |;");

                    List<String> result2 = (List<String>) (List) cptExtract2.tokenizedMql(context);
                    for (Iterator<String> tokenIt = result2.iterator(); tokenIt.hasNext();) {
                        String token = tokenIt.next();
                        System.out.println("tokenAtt :" + token);
                        // The print output starts with the member's own name, then its attributes.
                        // Tokens under VPLMatt/ are attributes; any other token is the member
                        // itself.
                        if ( token.startsWith("VPLMatt/") ) {
                            // '/' becomes '@' to rebuild the old property name: VPLMatt/X/y gives
                            // VPLMatt@X@y.
                            String attFullPath = token.replaceAll("/", "@");
                            String[] attPathParts = token.split("/");
                            String admAttIdentifier = attPathParts[1];
                            String nameAtt = attPathParts[2];
                            // The owner is set first. The next command then addresses the
                            // attribute as "<X>.<old path>" and renames it to its short name. The
                            // property on eServiceSchemaVariableMapping.tcl is moved from
                            // attribute_VPLMatt@X@y to attribute_X.y.
                            allTrans += "modify attribute \"" + token + "\"" + " owner  " + adminType + " " + admAttIdentifier + ";\n";
                            // next, update the name
                            allTrans += "modify attribute \"" + admAttIdentifier + "." + token + "\"" + " name  " + nameAtt + ";\n";
                            // update the properties
                            allTrans += "modify program \"eServiceSchemaVariableMapping.tcl\" add property attribute_" + admAttIdentifier + "." + nameAtt
                                    + " to attribute " + admAttIdentifier + "." + nameAtt;
                            allTrans += " remove property \"attribute_" + attFullPath + "\"" + " to attribute " + admAttIdentifier + "." + nameAtt
                                    + ";\n";
                        }
                        else {
                            // update the name of the object.
                            allTrans += "# treatement of " + member + ";\n";
                            // Strips everything up to the first '/', e.g. VPLMtyp/Foo gives Foo.
                            // The old property <kind>_VPLMtyp@Foo is swapped for <kind>_Foo.
                            String nameObject = getShortName(token);
                            String attFullPath = token.replaceAll("/", "@");
                            allTrans += "modify " + adminType + "\"" + token + "\"" + " name " + nameObject + ";\n";
                            allTrans += "modify program \"eServiceSchemaVariableMapping.tcl\" add property " + adminType.trim() + "_" + nameObject
                                    + " to " + adminType + nameObject;
                            // adminType ends with a space; trim() keeps it out of property names.
                            allTrans += " remove property \"" + adminType.trim() + "_" + attFullPath + "\"" + " to " + adminType.trim() + " "
                                    + nameObject + ";\n";

                        }
                    }
                }
                else {
                    // this is not a type/att !!! (could be package or service dependency)
                    if ( member.startsWith("VPLMpac") ) {
                        // treeatment of package is the simplest we have, because of consistance, no need to chage the depends.
                        int pos = pkgLine.indexOf(",");
                        // The package name is the line's text up to its first comma, or the whole
                        // line when there is none.
                        String admPackName = pos > 0 ? pkgLine.substring(0, pos) : pkgLine;
                        allTrans += "# treatement of the package  " + admPackName + ";\n";

                        String nameObject = getShortName(admPackName);
                        allTrans += "modify package \"" + admPackName + "\"" + " name " + nameObject + ";\n";

                        allTrans += "modify program \"eServiceSchemaVariableMapping.tcl\" add property package_" + nameObject + " to package "
                                + nameObject;
                        allTrans += " remove property \"package_VPLMpac@" + nameObject + "\"" + " to package " + nameObject + ";\n";
                    }
                }
            } // end of iterator
        } // end
        // The whole rename script is one transaction: a failing command inside it affects all
        // renames together.
        allTrans += "commit transaction;\n";

        // write the script to the tmp directory
        String tmpFileFQName = getTmpDir() + "KWDDMAMigrNoName.mql";
        try {
            FileWriter fwt = new FileWriter(tmpFileFQName);
            fwt.write(allTrans);
            fwt.close();
        }
        catch ( IOException e ) {
            e.printStackTrace();
            logger.debug(" End with error.");
            return 1;
        }

        logger.debug("about to run " + tmpFileFQName);
        cptTrans.append("run " + tmpFileFQName + ";");
        String valueResult = cptTrans.mql(context);
        logger.debug("Execution end. Result is : " + valueResult);
        logger.debug("End.");
        // set the migration status to FINISHED in our DataMigration Marker.
        context.start(true, true, true);
        setMigrationStatus(context, MARKER_NAME_NONAME, FINISHED_STATUS);
        context.commit();
        return 0;
    }

    /**
     * This method is a cleaning method to remove IRPCCusto property from custom package defined by Customer that are not IRPCCusto packages. The goal of
     * this method is to remove ALL the packages in VPLMpac domain which are NOT of type IRPCCusto but still have the IRPCCusto property.
     * 
     * 
     * @param context
     * @param args
     * @return int the status of the migration process.
     * 
     */
    public int removeIRPCCustoFromERPackages(Context context, String[] args)
            throws Exception {

        Logger logger = LoggerFactory.getLogger(_traceRemoveIRPCCusto);
        logger.debug("removeIRPCCustoFromERPackages : Start.");
        if ( context.isTransactionActive() ) {
            System.err.println("removeIRPCCustoFromERPackages: TRANSACTION MUST NOT BE ALREADY STARTED!! ");
            throw new Exception("removeIRPCCustoFromERPackages: TRANSACTION MUST NOT BE ALREADY STARTED!! ");
        }

        context.setApplication("VPLM");
        context.start(true, true, true);
        logger.debug("removeIRPCCustoFromERPackages: Transaction started.");
        // get the Marker
        BusinessObject plmDataMigration = getMarker(context, MARKER_NAME_REMOVEIRPCCUSTO);
        if ( null == plmDataMigration ) {
            plmDataMigration = createMarker(context, MARKER_NAME_REMOVEIRPCCUSTO);
        }
        logger.debug("removeIRPCCustoFromERPackages: Marker got.");

        // check for migration status
        String migrationStatus = getMigrationStatus(context, MARKER_NAME_REMOVEIRPCCUSTO);
        if ( FINISHED_STATUS.equals(migrationStatus) ) {
            String message = "\n\n removeIRPCCustoFromERPackages:  migration already executed...\n\n";
            System.err.println(message);
            logger.debug(message);
            context.abort();
            return 0;
        }
        // otherwise we can execute the migration job.
        if ( NOT_STARTED.equals(migrationStatus) ) {
            logger.debug("removeIRPCCustoFromERPackages: About to set the marker to ON_GOING.");
            // we set the marker to ON_GOING status.
            setMigrationStatus(context, MARKER_NAME_REMOVEIRPCCUSTO, ON_GOING);
        }
        context.commit();
        logger.debug("removeIRPCCustoFromERPackages: Marker set to ON_GOING.");

        // Initialisation
        final IPLMDictionaryMqlCommand pkgExtract = new IPLMDictionaryMqlCommand();
        final IPLMDictionaryMqlCommand cptTrans = new IPLMDictionaryMqlCommand();

        try {
            System.out.println("removeIRPCCustoFromERPackages: Begins ...");

            String allTrans = "";
            allTrans += "start transaction;\n";

            pkgExtract.append("list package * where 'custom AND property[IRPCCusto].value==\"TRUE\"' select name usespackage dump;");

            List<String> result1 = pkgExtract.tokenizedMql(context, "\n");
            logger.debug(" removeIRPCCustoFromERPackages: # of packages to review " + result1.size() + ".");

            for (Iterator<String> pkgLineIt = result1.iterator(); pkgLineIt.hasNext();) {
                String pkgLine = pkgLineIt.next();
                System.out.println("removeIRPCCustoFromERPackages: token = '" + pkgLine +"'");

                // split the input token which is an array of strings: first item is the name of the observed package, along with all of its
                // dependent packages,  as shown below:
                //     “NTMigDSSamplesDepPack,InterPkg100DepPack,InterPkg101DepPack”.
                String[] packageNames = pkgLine.split(",");

                // A mutable copy is needed because Arrays.asList is fixed-size and remove(0) below
                // would throw on it.
                List<String> corelist = new ArrayList(Arrays.asList(packageNames));
                logger.debug("ListPreq size =" + corelist.size());

                // skip packages that do not have property IRPCCusto (because of the manual creation by the Customer.)
                if (!corelist.isEmpty()) { // means package has property IRPCCusto at TRUE (even customized content is respected).. otherwise it doesn't
                    // we do not consider the merge use case export where all the packages are exported !!!
                    // therefore, ignore it as soon as we find above name
                    if (!"NTMigDSSamplesDepPack".equals(packageNames[0])) {
                        // What remains is the list of used packages. isIRPCCustoPackage judges the
                        // package from it.
                        corelist.remove(0); // remove the first token which is the package name under test

                        // then, we check that this package IS  really an IRPCCusto package,
                        // Example: basically the content i.e CX VPLMpac/* that have IRPCCusto=TRUE
                        if (!_dico.isIRPCCustoPackage(context, packageNames[0], corelist)) { 
                            logger.debug("!!! '" + packageNames[0] + "' package has IRPCCusto property which will be removed.");
                            // Only packages judged not to be IRPCCusto packages lose the property;
                            // lines for NTMigDSSamplesDepPack are left untouched.
                            allTrans += "modify package " + packageNames[0] + " remove property IRPCCusto;\n";
                        } else {
                            logger.debug("'"+packageNames[0]+ "' is an IRPCCusto package.");
                        }
                    }
                }
            } // end of iterator
            
            allTrans += "commit transaction;\n";

            // write the script to the tmp directory
            String tmpFileFQName = getTmpDir() + "PLMDictionaryRemoveIRPCCUsto.mql";
            try {
                FileWriter fwt = new FileWriter(tmpFileFQName);
                fwt.write(allTrans);
                fwt.close();
            }
            catch ( IOException e ) {
                e.printStackTrace();
                logger.debug(" removeIRPCCustoFromERPackages: Ends with error.");
                // Returning here leaves the marker ON_GOING, so the next call runs the job again.
                return 1;
            }

            logger.debug("about to run " + tmpFileFQName);
            cptTrans.append("run " + tmpFileFQName + ";");
            System.out.println("removeIRPCCustoFromERPackages: About to run '"+tmpFileFQName+"' mql commands");
            String valueResult = cptTrans.mql(context);
            logger.debug("removeIRPCCustoFromERPackages: Ends. Result is : '" + valueResult+"'");
            // set the migration status to FINISHED in our DataMigration Marker.
            context.start(true, true, true);
            setMigrationStatus(context, MARKER_NAME_REMOVEIRPCCUSTO, FINISHED_STATUS);
            context.commit();
        
        } catch ( Exception e ) {
            // Any failure is rethrown after the stack trace. The marker then stays ON_GOING.
            e.printStackTrace();
            throw e;
        }  
        return 0;
    }

    /**
     * When there is no '/', indexOf gives -1 and the whole token is returned.
     */
    private String getShortName(String token) {
        int pos = token.indexOf("/") + 1;
        return token.substring(pos);
    }
    
    // add a '-check' argument as first argument. When present, it prevents any updates in the database. Useful for building a migration template.
    public int migrNoBasicsMapping(Context context, String[] args) throws Exception {
        int retcode=0;
        boolean doit=true;
        // args must not be null. With "-check" as first argument, no marker is read or written and
        // no path is modified; the impacted paths are only printed.
        if(args.length>0 && args[0].equals("-check")){
            doit=false;
        }
        System.out.println("NoBasics migration for SemanticRelations. Repair mode="+doit);
        Logger logger = LoggerFactory.getLogger(_traceMigrNoBasics);
        logger.debug("migrNoBasicsMapping : Start.");
        if ( context.isTransactionActive() ) {
            System.err.println("TRANSACTION MUST NOT BE ALREADY STARTED!! ");
            throw new Exception("TRANSACTION MUST NOT BE ALREADY STARTED!! ");
        }

        if(doit){
            context.setApplication("VPLM");
            context.start(true, true, true);
            logger.debug("Transaction started.");
            // get the Marker
            BusinessObject plmDataMigration = getMarker(context, "PLMDictionaryNoBasicsMapping");
            if ( null == plmDataMigration ) {
                plmDataMigration = createMarker(context, "PLMDictionaryNoBasicsMapping");
            }
            logger.debug("Marker got.");
    
            // check for migration status
            String migrationStatus = getMigrationStatus(context, "PLMDictionaryNoBasicsMapping");
            if ( FINISHED_STATUS.equals(migrationStatus) ) {
                String message = "\n\n ENOVIA  noBasicsMapping  migration already executed...\n\n";
                System.err.println(message);
                logger.debug(message);
                context.abort();
                return 0;
            }
            // otherwise we can execute the migration job.
            if ( NOT_STARTED.equals(migrationStatus) ) {
                logger.debug("About to set the marker to ON_GOING.");
                // we set the marker to ON_GOING status.
                setMigrationStatus(context, "PLMDictionaryNoBasicsMapping", ON_GOING);
            }
            context.commit();
            logger.debug("Marker set to ON_GOING.");
        }

        System.out.println("NoBasics mapping migration for SemanticRelations not yet done");

        // create a list of the pairs <types of V_attributes,  their REPLACEMENT>
        final String [] SRNonBasicsAndSystemAttributes = {
                "V_user",         "owner",
                "V_organization", "organization",
                "V_project",      "project",
                "C_created",      "originated", 
                "C_modified",     "modified", 
                "LOCKSTATUS",     "reserved",
                "LOCKUSER",       "reservedby",
                "PHYSICALID",     "physicalid",
                "LOGICALID",      "logicalid",        
                "CESTAMP",        "cestamp",     
                "V_maturity",     "current",
                "V_version",      "majorrevision"
                };

        // The scan runs in a read-only transaction. The updates below are made in separate update
        // transactions.
        context.start(false);  //Start Query in Read-only mode

        StringList  setOfPathID       = new StringList();
        StringList  setOfExpr         = new StringList();

        StringList      selectStmts       = new StringList();
        StringList      selectRelStmts    = new StringList();

        selectStmts.add("id");
        selectStmts.add("attribute[SyncSpec]");

        PathQuery pathQuery = new PathQuery();
        pathQuery.setPathType("SemanticRelation");
        pathQuery.setVaultPattern("vplm");
        pathQuery.setWhereExpression("interface[SRonAttribute]==TRUE AND attribute[SyncSpec] != '' ");
        // Paths are fetched in pages of 6000 with the id and SyncSpec of each path.
        PathQueryIterator pathItr = pathQuery.getIterator(context, selectStmts, (short)6000, selectRelStmts);
        int nbMapped=0; int nbPaths=0;
        while (pathItr.hasNext()) {
            nbPaths++;
            PathWithSelect  path   = (PathWithSelect)pathItr.next();
            String pathid = (String)path.getSelectData("id");
            String syncSpecStr = (String)path.getSelectData("attribute[SyncSpec]");
            boolean toBeMapped=false;
            String oldStr;
            // Even indexes hold the old name and the next index its replacement. Every pair is
            // tried in array order with a plain substring replace of all occurrences, e.g.
            // "V_user" anywhere in SyncSpec becomes "owner".
            for(int i=0;i<SRNonBasicsAndSystemAttributes.length;i+=2){
                oldStr=SRNonBasicsAndSystemAttributes[i];
                if(syncSpecStr.contains(oldStr)){
                   toBeMapped=true;
                   syncSpecStr=syncSpecStr.replace(oldStr,SRNonBasicsAndSystemAttributes[i+1]);
                }
            }
            if(toBeMapped){
                setOfPathID.add(pathid);
                setOfExpr.add(syncSpecStr);
                nbMapped++;
                System.out.println("Impact in "+pathid+". New content="+syncSpecStr);
            }
        }
        if ( pathItr != null ) {
            pathItr.close();
            pathItr = null;
        }
        logger.debug(" # of managed SRs  " + nbMapped+"/"+nbPaths + ".");
        System.out.println(" # of impacted SRs  " + nbMapped+"/"+nbPaths + ".");

        // terminate the read-only transaction
        context.resume();
        if(doit){
            context.start(true);

            Iterator idIter = setOfPathID.iterator();
            Iterator exprIter = setOfExpr.iterator();
            int nbInTransaction=0;
            int mapped=0;
            int modif=0;
            // The id list and expression list are filled together, so equal positions belong to
            // the same path.
            while ((idIter.hasNext()) && (exprIter.hasNext())) {
                MQLCommand cmd = new MQLCommand();
                cmd.open(context);

                String oId = (String) idIter.next();
                String fltrExpr = (String) exprIter.next();
                boolean rc=cmd.executeCommand(context,"mod path $1 $2 $3",new String[] {oId,"SyncSpec",fltrExpr});
                mapped++;
                if(rc) modif++; else System.out.println("ERROR, fail to update "+oId+" with "+fltrExpr);
                logger.debug("mod path "+oId+" SyncSpec "+fltrExpr+ " ==> rc="+rc);

                // commit every 1000 updates
                if(++nbInTransaction==1000){
                    // At most 1000 updates share one transaction. The last partial batch is
                    // committed together with the marker below.
                    context.commit();
                    context.start(true);
                    nbInTransaction=0;
                }
            }
            System.out.println(" # of updated pathes : "+mapped);

            // set the marker to FINISHED status.
            setMigrationStatus(context, "PLMDictionaryNoBasicsMapping", FINISHED_STATUS);
            System.out.println("NoBasics mapping migration for SemanticRelations finished.");
            context.commit();
            // The marker is already FINISHED at this point, even when some updates failed. The
            // return code 1 is then the only sign of failure.
            if(modif!=mapped){
                System.out.println("ERROR, some pathes have not been updated. "+(mapped-modif)+" failures on "+mapped+" Their ID can be found in the traces above.");
                retcode=1;
            }
        }
        logger.debug("migrNoBasicsMapping : End.");

        return retcode;
    }

    /**
     * This methods is used to reset vault to default vault
     * that is the one specified in BSI for the current role
     *
     * @param ctx context
     * @param args null
     * @return int 0 : OK
     */
    public int resetVaultToDefault(Context ctx, String[] args)
            throws Exception {
        Logger logger = LoggerFactory.getLogger(_traceName);
        int status = 0;
        // The flag is read from NO_ENABLE_MULTI_VAULT once, when the class loads. When that
        // variable is set to any value, this method returns 0 without touching the vault.
        if(isResetVaultDeactivated) {
            logger.debug("resetVaultToDefault deactivated");
            return status;
        }
        // A context without a role cannot pick a default vault, so this returns 1 without change.
        if(ctx!=null && (ctx.getRole() == null || "".equals(ctx.getRole()))) {
            logger.debug("resetVaultToDefault without security context");
            return 1;
        }
        String vaultBefore="??";
        if(ctx!=null && ctx.getVault()!=null) {
            vaultBefore=ctx.getVault().getName();
        }

        // "print context" is an extra MQL call; it is made only when debug output is enabled.
        if(logger.isDebugEnabled()) {
            String sPrint = (String) MQLCommand.exec(ctx, "print context", new String[0]);
            logger.debug("Context before : print context  = {}", sPrint);
            logger.debug("Context before : ctx.getVault() = {}, ctx.getRole() = {}, ctx.getApplication() = {}, ctx.getSession().getSessionId() = {}",
                    ctx.getVault().getName(),
                    ctx.getRole(),
                    ctx.getApplication(),
                    ctx.getSession().getSessionId()
                    );
        }

        String sResultVaultNameForCreation = null;

        // The business logic needs only OperationId as input. Its outputs are written back into
        // the second column of outOfBL.
        Object[][] inOfBL = new Object[][] {
                {"OperationId",null}
        };
        Object[][] outOfBL = new Object[][] {
                {"DefaultVaultNameForCreation",null},//OK if not used in the result
                {"OtherVaultsForCreation",null},//OK if not used in the result
                {"VaultsForSearch",null}          //OK if not used in the result
        };

        if ( PLMBusinessLogicsOnTypes.executeComputationServiceOnTypeBL(
                ctx,
                new PLMBusinessLogicsOnTypes.IBuildBRArguments() {
                    @Override
                    public IKweInstance buildContext() throws MatrixException {
                        return IPLMCoreDictionaryImpl.computeKweInstanceFromContext(ctx,
                                "CtxVaultsCore",
                                "INFRAVaultsSelection");
                    }

                    @Override
                    public void updateFact(IKweInstance cntxtInstanceFact) {
                    }
                },
                "INFRAVaultsSelection",
                "BusinessType",
                inOfBL,
                outOfBL
                ) == 0 ) {

            // Only the first output, the default creation vault, is used. A return of 0 from the
            // business logic is taken as success.
            sResultVaultNameForCreation = (String)outOfBL[0][1];
            ctx.resetVault(sResultVaultNameForCreation);

            if(logger.isDebugEnabled()) {
                String sPrint = (String) MQLCommand.exec(ctx, "print context", new String[0]);
                logger.debug("Context after being reset : print context  = {}", sPrint);
                logger.debug("Context after being reset : ctx.getVault() = {}, ctx.getRole() = {}, ctx.getApplication() = {}, ctx.getSession().getSessionId() = {}",
                        ctx.getVault().getName(),
                        ctx.getRole(),
                        ctx.getApplication(),
                        ctx.getSession().getSessionId()
                        );
            }

        } else {
            if(logger.isDebugEnabled()) {
                logger.debug("Error in BL computation : ctx.getRole() = {}, ctx.getSession().getSessionId() = {}",
                        ctx.getRole(),
                        ctx.getSession().getSessionId()
                        );
            }
            // On failure the vault is left as it was and 1 is returned.
            status=1;
        }
        String vaultAfter="??";
        if(ctx!=null && ctx.getVault()!=null) {
            vaultAfter=ctx.getVault().getName();
        }
        logger.debug("resetVaultToDefault : {} -- {} --> {}", vaultBefore, (status==1?"ERROR":"OK"), vaultAfter);
        return status;
    }

    public HashMap<String, Object> propagateProperties(Context iContext, String[] iargs) {

        // parseArguments returns null only for a help option.
        Map arguments = parseArguments(iargs);
        if (null == arguments) {
            return null; // -help: the usage is printed
        }
        // Mode defaults to 1. parseArguments stores it as an Integer, the types as a List of
        // strings and admin as a Boolean.
        int mode = 1;
        if (null != arguments.get("mode")) {
            mode = (int) arguments.get("mode");
        }
        List<String> types = null;
        if (null != arguments.get("type")) {
            types = (List<String>) arguments.get("type");
        }
        boolean isAdmin = false;
        if (null != arguments.get("admin")) {
            isAdmin = (boolean) arguments.get("admin");
        }

        HashMap<String, Object> returnMap = new HashMap<String, Object>();
        StringWriter sw = new StringWriter();
        PrintWriter out = new PrintWriter(sw);
        try {
            return (HashMap<String, Object>) IPLMDicoUtils.propagateProperties(returnMap, iContext, out, types, mode, isAdmin);
        }
        catch ( Exception e ) {
            e.printStackTrace();
            returnMap.put("succeeded", false);
        }
        finally {
            // Runs on both paths, so the captured output is stored in returnMap whether the call
            // succeeded or threw.
            returnMap.put("systemOut", sw.toString());
        }
        return returnMap;
    }

    // Let start a full recompute of types_exts list here
    /**
     * This JPO is used to simulate the getTypesExt.jsp and will compute in Database Storage all the needed features lists
     * @param iContext
     * @param iargs
     */
    public void getTypesExt(Context iContext, String[] iargs) {
        try {
            System.out.println("getTypesExt JPO");
            Map arguments = parseArguments(iargs);
            if (null == arguments) {
                return; // -help: the usage is printed
            }
            boolean isAdmin = false;
            if (null != arguments.get("admin")) {
                isAdmin = (boolean) arguments.get("admin");
            }
            // Create the admin context depending on admin flag
            System.out.println("-getTypesExt_mxJPO : create admin context");
            // The context variable is replaced by the one authenticated for the admin flag, and
            // all later calls use it.
            iContext = IPLMDicoUtils.myWidgetAuthenticate(iContext, isAdmin);

            HashMap typesExt = (HashMap) IPLMDicoUtils.getTypesExt(iContext, "en", true,
                    IPLMDicoUtils.getFTSURL(iContext),
                    null);
             System.out.println((String) typesExt.get("Result"));

        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Unknown options are ignored. An option value is read only when present and not starting with
     * '-'.
     */
    private static HashMap parseArguments(String[] args) {
        int cpt = args.length;
        String type = "";
        String mode = "";
        int lastIndex = cpt - 1;
        HashMap returnMap = new HashMap();
        for (int i = 0; i < cpt; i++) {
            String tmp = args[i];
            if (i == lastIndex) {
                // Only the last argument can carry a trailing "\r", as when arguments come from a
                // CRLF line. Only its first "\r" is removed.
                tmp = tmp.replaceFirst("\r", "");
            }
            if (tmp.equalsIgnoreCase("-h") || tmp.equalsIgnoreCase("-help") || tmp.equalsIgnoreCase("--h") || tmp.equalsIgnoreCase("--help")) {
                System.out.println(
                        "use option -type follow by types if you want to treat chosen types : X,Y,Z..., -mode 1 for APK treatment and  2 mql file execution, -admin true if you want to launch the propagation as User Agent");
                return null;
            }
            else {
                if (tmp.equalsIgnoreCase("-type")) {
                    if ( ++i < cpt && args[i].charAt(0) != '-' ) {
                        type = args[i];
                        if (i == lastIndex) {
                            type = type.replaceFirst("\r", "");
                        }
                        // "X,Y,Z" becomes the list [X, Y, Z].
                        returnMap.put("type", Arrays.asList(type.split(",")));
                    }
                }
                else {
                    // Get The Mode
                    if (tmp.equalsIgnoreCase("-mode")) {
                        if ( ++i < cpt && args[i].charAt(0) != '-' ) {
                            mode = args[i];
                            if (i == lastIndex) {
                                mode = mode.replaceFirst("\r", "");
                            }
                            // A non-numeric mode throws NumberFormatException out of this method.
                            returnMap.put("mode", Integer.parseInt(mode));
                        }
                    }
                    else {
                        // Get The Admin
                        if (tmp.equalsIgnoreCase("-admin")) {
                            if ( ++i < cpt && args[i].charAt(0) != '-' ) {
                                String admin = args[i];
                                if (i == lastIndex) {
                                    admin = admin.replaceFirst("\r", "");
                                }
                                // Any value other than "true" (case ignored) gives false.
                                returnMap.put("admin", Boolean.parseBoolean(admin));
                            }
                        }
                    }
                }
            }
        }
        return returnMap;
    }

    /**
     * The content is written as UTF-8 to <tmp>/<dirName>/[<fileFolderName>/]<transportfilename>
     * and then run as an MQL script.
     */
    public void addBus(matrix.db.Context context, String strXML, String transportfilename,
            String dirName, String fileFolderName) throws Exception{
        MQLCommand mql = new MQLCommand();
        String filePath = System.getProperty("java.io.tmpdir");

        String separatorChar = System.getProperty("file.separator");
        if (!filePath.endsWith(separatorChar)) {
            filePath = filePath + separatorChar;
        }

        filePath = filePath + dirName;

        File folder = new File(filePath);
        if (folder.exists()) {
            filePath = filePath + separatorChar;
        }
        else {
            // If a folder cannot be created, no separator is added, so the next name is glued onto
            // the folder name.
            if (folder.mkdir()) {
                filePath = filePath + separatorChar;
            }
        }

        if (fileFolderName != null) {

            filePath = filePath + fileFolderName;
            File subFolder = new File(filePath);
            if (subFolder.exists()) {
                filePath = filePath + separatorChar;
            }
            else {
                if (subFolder.mkdir()) {
                    filePath = filePath + separatorChar;
                }
            }
        }
        transportfilename = filePath + transportfilename;

        File transportFile = new File(transportfilename);
        Charset charset = Charset.forName("UTF-8");
        FileOutputStream fileOutputStream = new FileOutputStream(transportFile);
        // closes the stream even if the writer cannot be created
        Closeable closeable = fileOutputStream;
        try {
           OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream, charset);
           closeable = writer;
           writer.write(strXML);
        } finally {
            closeable.close();
        }
        boolean ok=mql.executeCommand(context, "run $1", new String[] { transportFile.getAbsolutePath() });
        // A failed run raises the MQL error text as a MatrixException.
        if(!ok) throw new MatrixException(mql.getError());
    }

    /**
     * execute a set of MQL command which is stored into a file (using MQL files is more efficient)
     * 
     * typically, use IPLMDictionaryJson.writeToMqlFile(String fName, String strContent) to write the content of the MQL in a file
     * 
     * example how to use this method with utils:
     *     //compute the content of MQL 
     *        ...
     *        String strMQL = mqlBuilder.toString();
     *        String cmdToExecute = runCommand(context, strMQL, "MyMQLInFile");
     *        if (cmdToExecute != null && !cmdToExecute.isEmpty()) {
     *            throw new Exception("Error when executing the mql command:"+cmdToExecute );
     *        }
     * @param context
     * @param args : two keys mqlCmd and filePrefix. mqlCmd is a string that contains MQL commands to execute whereas fileprefix is the file prefix (prefix
     *            which will be used to write MQL content) associated to the MQL file (Tenant at context will be added).
     * @return a string to indicate if the command is well executed.
     * @throws Exception
     */
    public static String runCommand(Context context, String[] args) throws Exception {

        // args must be packed with JPO.packArgs and hold the keys "mqlCmd" and "filePrefix".
        HashMap programMap = (HashMap) JPO.unpackArgs(args);
        return runCommand(context,
                          (String) programMap.get("mqlCmd"),
                          (String) programMap.get("filePrefix"));

    }

    private static String runCommand(Context context, String mqlCmd, String filePrefix) throws Exception {
        // A null or empty command or prefix returns this default text. Callers read any non-empty
        // result as an error.
        String cmdToExecute = ">>ERROR<< Command not executed";

        if (mqlCmd != null && !mqlCmd.isEmpty() && filePrefix != null && !filePrefix.isEmpty()) {

            // Create MQL File in /tmp folder
            String tenant = context.getTenant();
            if (tenant == null || tenant.isEmpty()) {
                tenant = "PLMDictionaryMainTenant";
            }
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS");
            // The file name has the form <tenant>_yyyy-MM-dd_HH-mm-ss.SSS_<prefix>.mql. Calls made
            // at different milliseconds thus write different files.
            filePrefix = tenant + "_" + dateFormat.format(new Date()) + "_" + filePrefix + ".mql";
            String fileName = IPLMDictionaryJson.writeToMqlFile(filePrefix, mqlCmd);

            // Now Execute the MQL file and store if an error was occured in error
            cmdToExecute = MqlUtil.mqlCommand(context, false, "run $1 ;", true, new String[] { fileName });
        }
        return cmdToExecute;
    }

    /**
     * Remove the list of DMSStatus from IDoctype, IDocument, IDocLine, IDocConnection, IDocPort, Star DMCol.
     * 
     * @param context
     * @param args : no arguments needed
     * @return nothing
     * @throws Exception
     */
    public static void removeDMSStatus(Context context, String[] args) throws Exception {

        System.out.println(new Date().toString() + " " + "[Initializing map for DMSStatus]:>> started.");
        // map that will handle DMSStatus mapping
        HashMap<String, String> hmTypeProPDMSStatus = new HashMap<>();
        HashMap<String, String> hmRelProPDMSStatus = new HashMap<>();
        HashMap<String, String> hmItrProPDMSStatus = new HashMap<>();
        HashMap<String, String> hmAttProPDMSStatus = new HashMap<>();
        // Get all properties DMSStatus and store them in a Map
        String cmdStatus = MqlUtil.mqlCommand(context, "list property name $1", false, new String[] { "DMSStatus" });
        if (cmdStatus != null && !cmdStatus.isEmpty()) {
            // store property mapping
            Pattern valuePattern = Pattern.compile("value");
            String elementKey = "";
            String elementVal = "";
            StringTokenizer lines = new StringTokenizer(cmdStatus, "\n");
            while (lines.hasMoreTokens()) {
                // split the token into the property owner and the property value
                String propertyLine = lines.nextToken();
                // Each line is split on the literal "value". Part 0 names the owner and part 1
                // holds "= <status>".
                String[] propertyParts = valuePattern.split(propertyLine);
                // propertyParts[0]: "property DMSStatus on type|relationship|interface|att <TypeName>"
                // propertyParts[1]: "=  <DMSStatusVal>
                elementVal = propertyParts[1].trim();
                elementKey = propertyParts[0];
                // look for the delimiter
                String[] elementKeySplitTok = elementKey.split("\\s+");
                // Token 2 is the owner kind and token 3 its name. Kinds other than the four below
                // are skipped.
                String typName = elementKeySplitTok[2];
                String symbName = elementKeySplitTok[3].trim();
                switch (typName) {
                    case "type":
                        hmTypeProPDMSStatus.put(symbName, elementVal);
                        break;
                    case "relationship":
                        hmRelProPDMSStatus.put(symbName, elementVal);
                        break;
                    case "interface":
                        hmItrProPDMSStatus.put(symbName, elementVal);
                        break;
                    case "att":
                        hmAttProPDMSStatus.put(symbName, elementVal);
                        break;
                }
            }
        }

        System.out.println(new Date().toString() + " " + "[Initializing map for DMSStatus]:>> ended.");
        System.out.println(new Date().toString() + " " + "[Running command to remove DMSStatus]:>> started.");
        StringBuilder runCmd = new StringBuilder();
        // Each map key gives one "remove property" command. The maps hold each name once, so
        // duplicate lines give one command.
        hmTypeProPDMSStatus.forEach((name, val) -> runCmd.append("modify ")
                .append("type").append(" \"")
                .append(name)
                .append("\" remove property DMSStatus; \n"));
        hmRelProPDMSStatus.forEach((name, val) -> runCmd.append("modify ")
                .append("relationship")
                .append(" \"")
                .append(name)
                .append("\" remove property DMSStatus; \n"));
        hmItrProPDMSStatus.forEach((name, val) -> runCmd.append("modify ").
                append("interface")
                .append(" \"")
                .append(name)
                .append("\" remove property DMSStatus; \n"));
        hmAttProPDMSStatus.forEach((name, val) -> runCmd.append("modify ")
                .append("attribute")
                .append(" \"")
                .append(name)
                .append("\" remove property DMSStatus; \n"));

        // A transaction is opened only if none is active. It is always committed or aborted below
        // unless runCommand reports an error.
        if (!context.isTransactionActive()) {
            context.start(true);
        }

        // The map is full so we can run the command
        if (runCmd.length() > 0) {
            // run the whole command text
            String runCmdRet = runCommand(context, runCmd.toString(), "DMSStatus");
            if (runCmdRet != null && !runCmdRet.isEmpty()) {
                throw new Exception("<<runCommand>>: >>ERROR<< '" + runCmdRet + "'");
            }
            context.commit();
            System.out.println(new Date().toString() + " " + "[Running command to remove DMSStatus]:>> ended successfully.");
        }
        else {
            // Nothing to remove: the transaction is aborted so none is left open.
            context.abort(); // to release the pending transaction
            System.out.println(new Date().toString() + " " + "[Running command to remove DMSStatus]:>> finished without any action.");
        }
    }

    /**
     * Update the unique key mxTNR of the IPLM package which have the IPML.LastModified property only for the mapped type:
     * <li>Type mapped to PLMPort (PLMBase),
     * <li>PLMConnection (PLMBase)
     * <li>Type which have 'may be aggregated' rule (PLMBase)
     * 
     * @param context
     * @param args
     * @return boolean true if the operation succeeded. Otherwise boolean is false.
     * @throws Exception
     */
    public boolean updatemxTNR(Context context, String[] args) throws Exception {

        boolean migrSucceeded = true;
        String markerName = "PLMDictionaryUpdatemxTNR";
        boolean runMql = false;
        // When ADL_ODT_UUID is set, the marker name gets it as a suffix, so each such run keeps
        // its own status. The command is then run directly instead of through a file.
        String adlUUID = System.getenv("ADL_ODT_UUID");
        if (adlUUID != null && !adlUUID.isEmpty()) {
            runMql = true;
            markerName += "_" + adlUUID;
        }
        final Logger logger = LoggerFactory.getLogger(_traceUpdatemxTNR);

        logger.debug("updatemxTNR: Started ...");
        if ( context.isTransactionActive() ) {
            final String errMsg = "<<ERROR>> updatemxTNR: TRANSACTION MUST NOT BE ALREADY STARTED!! ";
            System.err.println(errMsg);
            throw new Exception(errMsg);
        }

        context.start(true, true, true);
        logger.debug("updatemxTNR: Transaction started.");
        // get the Marker
        BusinessObject plmDataMigration = getMarker(context, markerName);
        if ( null == plmDataMigration ) {
            plmDataMigration = createMarker(context, markerName);
        }
        logger.debug("updatemxTNR: Marker got.");

        // check for migration status
        String migrationStatus = getMigrationStatus(context, markerName);
        // migrationStatus must not be null here, since equals is called on it.
        if ( migrationStatus.equals(FINISHED_STATUS) ) {
            final String message = "\n\n updatemxTNR migration already executed...\n\n";
            System.err.println(message);
            logger.debug(message);
            context.abort();
            return true;
        }
        // otherwise we can execute the migration job.
        if ( migrationStatus.equals(NOT_STARTED) ) {
            logger.debug("updatemxTNR: About to set the marker to ON_GOING.");
            // we set the marker to ON_GOING status.
            setMigrationStatus(context, markerName, ON_GOING);
        }
        context.commit();
        logger.debug("updatemxTNR: Marker set to ON_GOING.");

        StringBuilder sb = new StringBuilder();
        sb.append("modify ").append("uniquekey").append(" mxTNR ");

        boolean dataToCollect = false;

        // only on IPLM package
        String cmdResult = MqlUtil.mqlCommand(context, "list package where $1 select $2;", false,
                new String[] { "property[IPML.LastModified]!=\"\"", "member" });

        // When no package has IPML.LastModified, no work is done. The marker stays ON_GOING and
        // true is returned.
        if ( cmdResult != null && !cmdResult.isEmpty() ) {
            context.start(true, true, true);
            // get all types which are in the unique key of mxTNR
            Map<String,Integer> mapOfmxTNRTypes = getmxTNRTypes(context);
            String token = "";
            StringTokenizer lines = new StringTokenizer(cmdResult, "\n");
            int cptMemberToRemoved = 0;

            while (lines.hasMoreTokens()) {
                token = lines.nextToken().trim();
                if(token.startsWith("member")){
                    // The limit of 4 keeps everything after the third space in memberParts[3], so
                    // a name holding spaces stays whole.
                    String[] memberParts = token.split("\\s+", 4); // split by spaces
                    String adminTypeName = memberParts[2];
                    String adminObjName = memberParts[3].trim();
                    // check if type is in mxTNR unique key
                    if ( adminTypeName.equals("type") && (mapOfmxTNRTypes.get(adminObjName) != null) ) {
                        // Check if the type is a PLMPort, PLMConnection or a type which have 'may be aggregated' rule
                        if ((_dico.isKindOfType(context, adminObjName, "PLMPort")
                                || _dico.isKindOfType(context, adminObjName, "PLMConnection")
                                || _dico.isMayBeAggregated(context, adminObjName, "type"))) {
                            // remove it from the unique key
                            sb.append("remove ").append("type").append(" \"").append(adminObjName).append("\" ");
                            dataToCollect = true;
                            cptMemberToRemoved++;
                        }
                    }
                }
            }
            // if modification is needed we ran the MQL
            if ( dataToCollect ) {
                // All removals go into one command: modify uniquekey mxTNR remove type "A" remove
                // type "B" ;. With no removal no command is run and the result stays true.
                sb.append(";");
                String cmdToExecute = "";
                if ( runMql ) {
                    cmdToExecute = MqlUtil.mqlCommand(context, false, sb.toString(), true);
                }
                else {
                    // use runCmd with file option
                    String tmpDir = getTmpDir();
                    String fileName = "updatemxTNR.mql";
                    // create the file to write and destroy it
                    String filePathName = tmpDir + fileName;
                    try (FileWriter fwt = new FileWriter(filePathName);) {
                        fwt.write(sb.toString());
                    }
                    catch ( IOException e ) {
                        e.printStackTrace();
                        logger.debug("updatemxTNR: End with error.");
                        return false;
                    }
                    // time to run the file
                    cmdToExecute = MqlUtil.mqlCommand(context, false, "run $1;", true, new String[] { filePathName });
                }
                // Any output from the command is read as a failure.
                if ( cmdToExecute != null && !cmdToExecute.isEmpty() ) {
                    migrSucceeded = false;
                }
                else {
                    migrSucceeded = true;
                }
            }
            // The marker becomes FINISHED even when the command failed. The returned boolean is
            // then the only sign of failure.
            setMigrationStatus(context, markerName, FINISHED_STATUS);
            context.commit();
            logger.debug("updatemxTNR: Ended successfully with " + cptMemberToRemoved
                    + " removed from mxTNR");
        }// if not empty
        return migrSucceeded;
    }
    /**
     * 
     * 
     * @param context
     * @return Map key=symbName (type); val= nothing
     * @throws Exception
     */
    private Map<String, Integer> getmxTNRTypes(Context context) throws Exception {
        // Used as a set of type names; the value 1 carries no meaning.
        Map<String, Integer> mapOfmxTNRTypes = new HashMap<String, Integer>();
        // get all types which are in the unique key of mxTNR
        String cmdResult = MqlUtil.mqlCommand(context, "print uniquekey $1 select $2 dump $3;", false, new String[] {
                "mxTNR", "type", "," });
        if ( cmdResult != null && !cmdResult.isEmpty() ) {
            // The dump separator is ",", so each element is one type name of mxTNR.
            String[] mxTNRTypes = cmdResult.split(",");
            for (int i = 0; i < mxTNRTypes.length; i++) {
                mapOfmxTNRTypes.put(mxTNRTypes[i], 1);
            }
        }// if empty
        return mapOfmxTNRTypes;
    }    
    
}
