/*
 * Loads entries of one object class from an LDAP directory into a database table, or, when not
 * run, only checks the generated SQL. execute checks the request and reads the settings: the
 * single target table, one source of type 8 (owner = search base, name = object class), truncate
 * flag, batch size and the "Template" variable. It then opens the target connection and calls run.
 * run maps each "attribute AS column" item of the action text to a column position and renders the
 * template into SQL. It then validates that SQL, or turns the items into ? markers and hands it to
 * ldapExtract, which binds one row per directory entry. The timing fields are shared by execute
 * and run through the startTime mark.
 */
import de.datasqill.dsproxy.DsProxyConnection;
import de.softquadrat.datasqill.entity.validate.Action;
import de.softquadrat.datasqill.entity.validate.ObjectDs;
import de.softquadrat.datasqill.entity.variable.Variable;
import de.softquadrat.datasqill.modulelibrary.DatabaseRuntimeInterface;
import de.softquadrat.datasqill.modules.datasqillDBValidate;
import de.softquadrat.datasqill.modules.datasqillProgram;
import de.softquadrat.datasqill.modules.datasqillProgramStart;
import de.softquadrat.datasqill.modules.datasqillStatistic;
import de.softquadrat.datasqill.modules.datasqillTransformationAnswer;
import de.softquadrat.datasqill.modules.datasqillTransformationRequest;
import de.softquadrat.datasqill.variables.FmVariableManager;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * The timing fields are added to and never reset, so repeated execute calls on one instance keep
 * summing them.
 */
public class DsModLoadLDAP implements datasqillProgram {
	
	/** The logger instance. */
	private static final Logger LOGGER = Logger.getLogger("de.softquadrat.datasqill.modules");
	
	/**
	 * Nanosecond mark for the start of the current timed phase; each phase adds the time elapsed
	 * since it to its counter and then sets it again.
	 */
	private long startTime;
	
	private long writeTime = 0;
	
	/**
	 * Nanoseconds outside the delete phase: time before the truncate plus all time after it up to
	 * the end of execute.
	 */
	private long convertTime = 0;
	
	/**
	 * Nanoseconds spent in dbDelete, only when the table is truncated first.
	 */
	private long deleteTime = 0;
	
	private long iterations = 0;
	
	/**
	 * Prepares the query without executing it and reads the column labels from the statement
	 * metadata, lowercased by the connection, in select-list order; list index i is JDBC column
	 * i+1.
	 */
	private List<String> getColumns(DsProxyConnection dbCon, String query) throws Exception {
		List<String> res = new ArrayList<String>();
		try (PreparedStatement columnStatement = dbCon.prepareStatement(query)) {
			ResultSetMetaData rsMetaData = columnStatement.getMetaData();
			for (int i= 1; i <= rsMetaData.getColumnCount(); i++) {
				res.add(dbCon.identifierToLower(rsMetaData.getColumnLabel(i)));
			}
		}
		return res;
	}


/**
 * Needs at least 16 bytes. Output is lowercase hex in 8-4-4-4-12 groups, e.g. bytes 00 01 02 … 0f
 * give "03020100-0504-0706-0809-0a0b0c0d0e0f".
 */
@SuppressWarnings("null")
private static String convertToDashedString(byte[] objectGUID){
	// Byte order of the first three groups is little endian
	String displayStr ="";
	 // Masking turns the signed byte into 0..255, so byte -1 prints "ff" instead of "ffffffff".
	 displayStr +=prefixZeros(objectGUID[3] & 0xFF);
	 displayStr +=prefixZeros(objectGUID[2] & 0xFF);
	 displayStr +=prefixZeros(objectGUID[1] & 0xFF);
	 displayStr +=prefixZeros(objectGUID[0] & 0xFF);
	 displayStr +="-";
	 displayStr +=prefixZeros(objectGUID[5] & 0xFF);
	 displayStr +=prefixZeros(objectGUID[4] & 0xFF);
	 displayStr +="-";
	 displayStr +=prefixZeros(objectGUID[7] & 0xFF);
	 displayStr +=prefixZeros(objectGUID[6] & 0xFF);
	 displayStr +="-";
	 displayStr +=prefixZeros(objectGUID[8] & 0xFF);
	 displayStr +=prefixZeros(objectGUID[9] & 0xFF);
	 displayStr +="-";
	 displayStr +=prefixZeros(objectGUID[10] & 0xFF);
	 displayStr +=prefixZeros(objectGUID[11] & 0xFF);
	 displayStr +=prefixZeros(objectGUID[12] & 0xFF);
	 displayStr +=prefixZeros(objectGUID[13] & 0xFF);
	 displayStr +=prefixZeros(objectGUID[14] & 0xFF);
	 displayStr +=prefixZeros(objectGUID[15] & 0xFF);

	return displayStr;
	}

	/**
	 * Gives two hex digits for 0..255: values up to 15 get a leading zero (10 → "0a"), larger ones
	 * print as is (171 → "ab").
	 */
	private static String prefixZeros(int value) {
	if (value <= 0xF) {
		StringBuilder sb = new StringBuilder("0");
		sb.append(Integer.toHexString(value));
	return (sb.toString());

	}else{
	return Integer.toHexString(value);
	}
	}

	/**
	 * Builds the JNDI environment for a simple bind against the LDAP provider.
	 */
	private static Hashtable<String, String> getEnv(){
	Hashtable<String, String> env = new Hashtable<String, String>();

	
	env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
            // The system property ldap.url overrides the default server URL.
            env.put(Context.PROVIDER_URL, System.getProperty("ldap.url", "ldaps://directory.example:636"));
        env.put(Context.SECURITY_PRINCIPAL, "<LDAP_USER>");
        env.put(Context.SECURITY_CREDENTIALS, "<LDAP_PASSWORD>");
        // ObjectGUID is delivered as byte array
        env.put("java.naming.ldap.attributes.binary", "ObjectGUID");
        
        return env;
	}
	/**
	 * Returns rowsProcessed plus one per entry found. The statement must contain ? markers whose
	 * positions are the keys of columnAttributes. A writeSize of 0 makes the modulo throw
	 * ArithmeticException.
	 */
	private int ldapExtract (int rowsProcessed, DsProxyConnection dbCon, String statement, Map<Integer,String> columnAttributes, int writeSize, Hashtable<String, String> env, String ldap_base, String ldap_object_class) throws Exception {
		
		try (PreparedStatement stmt = dbCon.prepareStatement(statement)) {
         
	        SearchControls searchControls = new SearchControls();
	        // The list limits what the server returns and fixes the binding order per entry; a
	        // column mapped to any other attribute name is never set.
	        String[] attributeFilter = new String[]{"memberOf","UserAccountControl","distinguishedName","objectGuid","company","department","mail","sAMAccountName","cn"};
	        searchControls.setReturningAttributes(attributeFilter);
	        // One context serves both the search and the group CN lookups and is closed in
	        // finally.
	        DirContext ctx = new InitialDirContext(env);//nötig um mit LDAP server zu suchen 
	        try {
	        // The object class is passed as filter argument {0} instead of being pasted into the
	        // filter; CN=* keeps only entries that have a CN.
	        NamingEnumeration<SearchResult> answer =ctx.search(ldap_base,"(&(objectClass={0})(CN=*))", new Object[]{ldap_object_class}, searchControls);
	        
	        while (answer.hasMoreElements()) {
	        	SearchResult sr = answer.next();
	        Attributes atr= sr.getAttributes();
	        // Declared once per entry and not cleared before memberOf; this works only because
	        // memberOf is first in the list, so the joined group names start from null.
	        String atrValue=null;
	        for (String atrName : attributeFilter) { 
	           
	             Attribute attribute = atr.get(atrName);
	             // A missing attribute binds SQL NULL through setString.
	             if (attribute== null)
	             {atrValue= null;
	             }
	             else if ( attribute.getID().equalsIgnoreCase("objectGUID") ){
	            	 // The cast relies on getEnv declaring ObjectGUID binary, so the value arrives
	            	 // as byte[].
	            	 atrValue= convertToDashedString((byte[])attribute.get());
	            }
	             
	             else if( attribute.getID().equalsIgnoreCase("memberOf") == true ) {
	            	
	            	// Resolve the CN of every group the entry is member of
	            	for(int i = 0; i< attribute.size();i++) {
	            		// Each memberOf value is a group DN; a separate lookup reads its CN, e.g.
	            		// two groups with CNs A and B give "A, B".
	            		Attributes attrs=ctx.getAttributes(attribute.get(i).toString(), new String[]{"CN"});
	            		Attribute memof = attrs.get("CN");
	                	 atrValue=  (atrValue== null? "":atrValue+", ")+memof.get();
	                }
	            }
	             else {
	            // For other attributes only the first value is used.
	            atrValue= attribute.get().toString();
	             }
	            
	             // Scans every mapped column, so one attribute can fill several columns.
	             for (Integer colNum: columnAttributes.keySet()) {
	         		String columnAttribute = columnAttributes.get(colNum).trim();
	         		
	        			if (atrName.equalsIgnoreCase(columnAttribute)) {
	        				System.out.println(atrName.equalsIgnoreCase(columnAttribute) + " || colNum= " + colNum + ";"+" columnName= " + columnAttribute + ";"+" atrName= "+atrName) ;
	        				stmt.setString(colNum, atrValue);
	        			}

	            }
	        }
	         
	            // Each directory entry becomes one batched row.
	            stmt.addBatch();
		            rowsProcessed++;		           
		            // Flushes every writeSize rows, e.g. 2500 entries with writeSize 1000 flush at
		            // 1000 and 2000; the 500 left are sent below.
		            if(rowsProcessed % writeSize == 0){
		        	stmt.executeBatch();
		        	stmt.clearBatch();
		            }
	            
	            }
           // With zero entries 0 % writeSize is 0, so no empty batch is executed.
           if(rowsProcessed % writeSize != 0){
	        		stmt.executeBatch();
	        		stmt.clearBatch();		        	
		            }
	        }catch(NamingException e){
	        			e.printStackTrace();
	        			throw e;
	        } finally
	        {ctx.close();
	        }
		}		
        return rowsProcessed;
	}
		/**
		 * In validation mode (isRun false) the SQL is only checked and nothing is loaded; problems
		 * set an error code in response and return early.
		 */
		private void run(DsProxyConnection dbCon, String actionContent, boolean isRun, String ldap_base, String ldap_object_class, String targetSchema, String targetTable, Action dsAction, int writeSize,String templateText, FmVariableManager variableManager, datasqillTransformationAnswer response, boolean truncateBefore) throws Exception {
			int rowsProcessed= 0;
			
			LOGGER.log(Level.FINE, "Entering");
			
			// Items are separated by a line break followed by a comma, e.g. "cn AS name\n,mail AS
			// email" gives "cn AS name" and "mail AS email".
			String[] actionItems = actionContent.split("\\r?\\n\\s?,");
			List<String> values=Arrays.asList(actionItems);
			
			if (values.size() == 0) {
				response.setErrorCode(-202);
				response.setErrorMessage("No values given");
				return;
			}
			// Validation mode first applies the object rights of the targets.
			if (!isRun) {
				DatabaseRuntimeInterface.applyObjectRights(dsAction.getTargets(), dbCon, true);
			}
			
			// The quoted names build the SELECT; the metadata forms are used for delete and
			// analyse.
			String quotedTable  = dbCon.identifierToQuoted(targetTable);
			String quotedSchema = dbCon.identifierToQuoted(targetSchema);
			// selects the needed meta information for truncate of the table
			String targetSchemaMeta = dbCon.identifierToMetadata(targetSchema);
			String targetTableMeta  = dbCon.identifierToMetadata(targetTable);
			
			String query = "SELECT * FROM " + quotedSchema + "." + quotedTable;
			// The query only supplies column metadata and is never executed.
			List<String> tgtColumns = getColumns(dbCon, query);
			
			// Exactly one action item per table column is required.
			if (tgtColumns.size()!= values.size()) {
				response.setErrorCode(-203);
				response.setErrorMessage("Number of columns in target table and number of selected columns from action is not equal (" + tgtColumns.size() + " vs "+values.size() + " )");
				return;
			}
			
			// Maps the target column number to the LDAP attribute name
			Map<Integer,String> columnAttributes = new LinkedHashMap<Integer,String>();
			// Each item must contain " AS " in capitals, otherwise attr[1] throws; attr[0] is kept
			// untrimmed here and trimmed in ldapExtract. E.g. "mail AS email" with email as third
			// column stores 3 → "mail".
			for (String item : actionItems) {
				
				String[] attr = item.split("\\s+AS\\s+");
				for (int i =0; i<tgtColumns.size(); i++) {
					System.out.println(attr[1].trim().equalsIgnoreCase(tgtColumns.get(i)) + "||| attr[1] = " + attr[1] + "; tgtColumns.get(i) = " +tgtColumns.get(i));
					if (attr[1].trim().equalsIgnoreCase(tgtColumns.get(i))) {
						columnAttributes.put(i+1, attr[0]);
					}
				}
			}
			for(Integer columnNr: columnAttributes.keySet()){

	            String columnValue = columnAttributes.get(columnNr);
	            System.out.println("columnNr = " +columnNr + "; columnValue = " +columnValue);
	}
			
			// Put variables into variableManager
			variableManager.addVariable(new Variable("target_schema", "Object", targetSchema));
			// These variables are what the template can use to emit column lists and item text.
			variableManager.addVariable(new Variable("target_table", "Object", targetTable));
			variableManager.addVariable(new Variable("target_columns", "Object", tgtColumns));
			variableManager.addVariable(new Variable("target_values", "Object", values));
			
			
			String statement = variableManager.processTemplate(templateText);
			
			// The rendered text is processed again, so template expressions produced by the first
			// pass are also expanded.
			statement = variableManager.processTemplate(statement);
			
			// Each item text in the SQL is replaced by NULL so the statement can be validated
			// without data.
			if (!isRun) {
				for (String item : values) {
					statement=statement.replace(item, "NULL");
				}
				datasqillDBValidate.validateSQLStatement(dbCon, response, statement);
				return;
			}
			// Time since execute started is booked as convert time; the delete is timed on its
			// own.
			if (truncateBefore) {
				convertTime += (System.nanoTime() - startTime);  
				startTime = System.nanoTime();
			
				DatabaseRuntimeInterface.dbDelete(dbCon, null, targetSchemaMeta, targetTableMeta);
		
				deleteTime += (System.nanoTime() - startTime);
				startTime = System.nanoTime();
			}
			
			if (isRun) {
				for (String item : values) {
					// Item texts become ? markers in template order, which must match the column
					// numbers in columnAttributes.
					statement=statement.replace(item, "?");
					
				}
			}
			System.out.println("Statemnt in run: "+ statement);
			Hashtable<String, String> env=getEnv();
			// The count starts at 0, so the returned value is the number of entries loaded.
			rowsProcessed= ldapExtract(rowsProcessed, dbCon, statement, columnAttributes, writeSize, env, ldap_base, ldap_object_class);
			response.setRowsProcessed(rowsProcessed);
			LOGGER.log(Level.FINE, "Before Statistics");
			// Statistics Info
			DatabaseRuntimeInterface.addDatabaseStatistics(dbCon, response);
			LOGGER.log(Level.FINE, "After Statistics");
		
			LOGGER.log(Level.FINE, "Before Analyse");
		
			// Analyses the target table after the load.
			DatabaseRuntimeInterface.dbAnalyse(dbCon, targetSchemaMeta, targetTableMeta);
			LOGGER.log(Level.FINE, "After Analyse");
			
			return;
			
	}
		
/**
 * Entry point called by the framework; failures always come back as error codes in the answer,
 * never as exceptions.
 */
@Override
public datasqillTransformationAnswer execute(datasqillTransformationRequest request) {
	
	// Initialize answer here because it is needed in any case
	datasqillTransformationAnswer response = new datasqillTransformationAnswer(request.getRequestId(),0,"DsModLoadFlatFile", null, 0, null, -1, null, null);
	
	LOGGER.log(Level.FINE, "Entering with command " + request.getCommand());
	startTime = System.nanoTime();
	long overallTime=startTime;
	try {
		// Any command other than "Run" is treated as validation.
		boolean isRun =  "Run".equals(request.getCommand());

		Action dsAction = request.getAction();
		if (dsAction == null) {
			response.setErrorCode(-101);
			response.setErrorMessage("Missing action details in request");
			return response;
		}
		String actionContent = dsAction.getAction();
		if (actionContent == null || actionContent.length() == 0) {
			response.setErrorCode(-102);
			response.setErrorMessage("Missing column definition in action");
			return response;
		}
		
		// A null target stops with -102, the same code as missing action text.
		ObjectDs target = dsAction.getSingleTargetObject(1L);
		if (target == null) {
			response.setErrorCode(-102);
			response.setErrorMessage("Missing target table or too many database targets given");
			return response;
		}
		Long targetDatabaseID = target.getServerId();
		String targetSchema = target.getObjectOwner();
		String targetTable = target.getObjectName();
		
	    
	 // Exactly one source of object type 8 is required
	 ObjectDs source = null;
	 List<ObjectDs> sourceList = dsAction.getSources();
	 if (sourceList != null) {
		 for (ObjectDs obj : sourceList) {
			 // A second source of type 8 aborts with -103.
			 if (obj.getSqtsObjectTypeId().longValue() == 8L) {
				 if(source == null) {
					source = obj;
				 } else {
					 response.setErrorCode(-103);
					 response.setErrorMessage("Not more than one flatfile source allowed");
					 return response; 
				 }
			 }
		 }
	 }
	 if (source == null) {
		 response.setErrorCode(-104);
		 response.setErrorMessage("Missing source flatfile object");
		 return response;
	 }
	 String ldap_base = source.getObjectOwner();
	 String ldap_object_class = source.getObjectName();
	 
	 
	 // Only 'Y' enables the truncate; any other character, or the 'N' default, disables it.
	 boolean truncateBefore = 'Y' == dsAction.getAttributesChar("Truncate Before", 'N');
	 
	 // Defaults to 1000 rows per batch; 0 leads to an exception reported as -106.
	 int writeSize = (int) request.getAction().getAttributesNumber("Write Size", 1000L).longValue();
	  
	 // Copying of parent variables so they are local and can be modified
	 FmVariableManager variableManager = new FmVariableManager(getVariableManager(request));
	 Variable templateVariable = variableManager.findVariable("Template");
	  String templateText = null;
	  if(templateVariable != null) {
		  templateText = (String) templateVariable.getVariableValue();
	  }
	  if(templateText == null || templateText.length() == 0) {
			response.setErrorCode(-105);
			response.setErrorMessage("Missing template");
			return response;
	  }
	 
	  LOGGER.log(Level.FINE, "Before Open Target DB");
	 // Open target Database
        try (DsProxyConnection dbCon = DsProxyConnection.createConnection(targetDatabaseID)) {
        	LOGGER.log(Level.FINE, "After Open Target DB");
        	if(dbCon != null) {
		 // The schema name is replaced by the connection before use.
		 targetSchema = dbCon.replaceSchema(targetSchema);
		 run(dbCon, actionContent, isRun, ldap_base, ldap_object_class, targetSchema, targetTable, dsAction, writeSize, templateText, variableManager, response, truncateBefore);
        	}
        }
        List<datasqillStatistic> statList = new ArrayList<datasqillStatistic>();
        long hostId = dsAction.getExecutingHostId();
        overallTime = System.nanoTime() - overallTime;
     // Convert time is all that rests after the main tasks
        convertTime += (System.nanoTime() - startTime);
        // Only counters other than zero become statistics, and the list is set only if not empty.
        if(writeTime != 0) {
        	statList.add(new datasqillStatistic(hostId, "write_duration", writeTime));
        }
        if(convertTime != 0) {
        	statList.add(new datasqillStatistic(hostId, "convert_duration", convertTime));
        }
        if(deleteTime != 0) {
        	statList.add(new datasqillStatistic(hostId, "delete_duration", deleteTime));
        }
        if(overallTime != 0) {
        	statList.add(new datasqillStatistic(hostId, "module_duration", overallTime));
        }
        if(iterations != 0) {
        	statList.add(new datasqillStatistic(hostId, "iterations", iterations));
        }
        if(statList.size() != 0) {
        	response.setStatistics(statList);
        }
		return response;
	} catch (Exception e) {
		// Message details for the caller
		e.printStackTrace();
		// Any exception, including those thrown in ldapExtract, becomes error code -106 with its
		// message.
		response.setErrorCode(-106);
		response.setErrorMessage("Unexpected Exception: " + e.getMessage());
		
		return response;
	}
}

public static void main(String args[]) {
	// Hands the command-line arguments and a new instance to the framework's start helper.
	datasqillProgramStart.init(args, new DsModLoadLDAP());
}
}
