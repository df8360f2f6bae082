package com.brinorix.extractor.exporter;

import com.brinorix.extractor.configuration.IDecoder;
import com.brinorix.extractor.configuration.Type;
import com.brinorix.extractor.configuration.TypeGroup;
import com.brinorix.util.Logger;
import com.brinorix.util.StringHelper;

import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;

/**
 *  Class for the extraction of a group of identification keys corresponding to types.
 */
public class IdentificationGroupExporter implements Runnable {
	
	/**
	 * Shared by every instance. It holds the groups used by the last exported type, so a later
	 * type can flush those it no longer references. The group threads use it under its lock.
	 */
	private static Set<TypeGroup> previousIdentificationGroups = new HashSet<TypeGroup>();
	
	private Logger							out;
	private boolean							internalId;
	private boolean							isVerbose;
	private Statement						dbStatement;
	private IRowWriter						rowWriter;
	private Connection						dbConnection;
	private DatabaseExporter				databaseExporter;
	private String							idCacheFolderPath;
	private String							checkedTypeName;
	private TypeGroup						identificationGroup;
	private int								maxElementId;
	private int								errorsNb;
	private int								fatalErrorsNb;

	/**
	 * Identification group exporter initialization.
	 * @param out Output logger.
	 * @param internalId True for internal id generation.
	 * @param isVerbose True for verbose mode.
	 * @param rowWriter Rows writer.
	 * @param databaseExporter Main database exporter.
	 * @param idCacheFolderPath Identification cache folder path ("" for no cache use).
	 * @param identificationGroup Identification group to extract.
	 */
	protected IdentificationGroupExporter(
		Logger out, 		
		boolean internalId,	
		boolean isVerbose,
		IRowWriter rowWriter,		
		DatabaseExporter databaseExporter,
		String idCacheFolderPath,
		TypeGroup identificationGroup) {
		// A null checked type name exports every type of the group.
		this(out, internalId, isVerbose, rowWriter, databaseExporter, idCacheFolderPath, null, identificationGroup);
	}
	
	/**
	 * Identification group exporter initialization.
	 * @param out Output logger.
	 * @param internalId True for internal id generation.
	 * @param isVerbose True for verbose mode.
	 * @param rowWriter Rows writer.
	 * @param databaseExporter Main database exporter.
	 * @param idCacheFolderPath Identification cache folder path ("" for no cache use).
	 * @param checkedTypeName Group checked type name.
	 * @param identificationGroup Identification group to extract.
	 */
	protected IdentificationGroupExporter(
			Logger out, 		
			boolean internalId,	
			boolean isVerbose,
			IRowWriter rowWriter,		
			DatabaseExporter databaseExporter,
			String idCacheFolderPath,
			String checkedTypeName,
			TypeGroup identificationGroup) {
		// The start notification and connection come from the constructor, while run releases the
		// connection and notifies the stop. So every constructed instance has to be run.
		this.out = out;
		this.internalId = internalId;
		this.isVerbose = isVerbose;
		this.rowWriter = rowWriter;
		this.databaseExporter = databaseExporter;
		this.idCacheFolderPath = idCacheFolderPath;
		this.checkedTypeName = checkedTypeName;
		this.identificationGroup = identificationGroup;
		this.maxElementId = 0;
		this.errorsNb = 0;
		this.fatalErrorsNb = 0;
		
		// Notify the main database exporter
		databaseExporter.identificationGroupExporterStarted();
		
		// Get a database connection
		dbConnection = databaseExporter.getConnection();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		// The connection is released and the stop notified whatever happens, or the main exporter
		// would wait for this group forever.
		try {
			try {
				dbStatement = dbConnection.createStatement();
			}
			catch(SQLException e) {
				// Without a statement no type of the group can be exported.
				out.print("GROUP_EXPORTER_INITIALIZATION_ERROR", "SYSLOG", e.getMessage());
				databaseExporter.addFatalErrorsNb(1);
				return;
			}
			
			// Reset so that a run never carries over ids from an earlier run.
			maxElementId = 0;
			
			// Process identification of each type of the group
			for(Type type : identificationGroup.getTypes()) {
				// Totals are pushed after each type, so the main exporter sees progress while the
				// group is still running; the counts are the type's own.
				errorsNb = 0;
				fatalErrorsNb = 0;
				databaseExporter.addRowsNb(exportType(identificationGroup, type));
				databaseExporter.addErrorsNb(errorsNb);
				databaseExporter.addFatalErrorsNb(fatalErrorsNb);
				databaseExporter.useMemory(StringHelper.getUsedMemory(false));
			}
	
			try {
				dbStatement.close();
			}
			catch(SQLException e) {
				out.print("GROUP_EXPORTER_CLOSE_ERROR", "SYSLOG", e.getMessage());
			}
		}
		finally {
			// Release the database connection, if one could be had
			if (dbConnection != null) {
				databaseExporter.releaseConnection(dbConnection);
			}
			
			// Notify the main database exporter
			databaseExporter.identificationGroupExporterStopped();	
		}
	}

	/**
	 * Export of a CAST type.
	 * @param group Identification group of objects.
	 * @param type CAST type to extract.
	 * @return Rows number.
	 */
	private int exportType(TypeGroup group, Type type) {
		String typeName = type.getName();
		
		// If a type name is specified, the other types are not exported
		if (checkedTypeName != null) {
			if (!checkedTypeName.equals(typeName)) {
				return 0;
			}
		}
		
		int rowsNb = 0;
		int skippedRowsNb = 0;
		
		// Counts the key parts used to stop concatenation early, e.g. flags {true, false, true}
		// give 2.
		boolean[] identifierFlags = type.getIdentifierFlags();
		boolean hasIdentifier = false;
		int identifierFieldNb = 0;
		for(boolean flag : identifierFlags) {
			if (flag) {
				hasIdentifier = true;
				identifierFieldNb++;
			}
		}
		
		boolean[] detachedFlags = type.getDetachedFlags();
		int[] fieldIndices = type.getFieldIndices();
		int resultFieldsNb = fieldIndices.length;
		int[] resultTypes = new int[resultFieldsNb];
		String[] resultFieldValues = new String[resultFieldsNb];
		
		boolean[] cumulativeFlags = type.getCumulativeFlags();
		// With 5 fields of which 2 are cumulative, 3 are non-cumulative, hasCumulative is true,
		// and previousValues keeps those 3 values from the previous row.
		int nonCumulativeFieldsNb = resultFieldsNb - type.getCumulativeFieldsNb();
		boolean hasCumulative = nonCumulativeFieldsNb != resultFieldsNb;
		String[] previousValues = null;
		if (hasCumulative) {
			previousValues = new String[nonCumulativeFieldsNb];
		}
		
		IDecoder[] decoders = type.getDecoders();
		
		ResultSet dbResultSet = null;

		// Identification of the start of the extraction of the type
		out.print("GROUP_EXPORTER_START_TYPE", "TYPE", type.getDescription());
		long start = System.currentTimeMillis();

		// If a directory is defined for the type identificators cache, remove the current group or each type group from the list of previous groups
		if (!StringHelper.isNull(idCacheFolderPath)) synchronized (previousIdentificationGroups) {
			// Groups read or filled by this type must stay in memory, so they are taken out of the
			// flush list before flushing.
			previousIdentificationGroups.remove(group);
			for(int fieldIndex = 0; fieldIndex < resultFieldsNb; fieldIndex++) {
				TypeGroup fieldGroup = type.getFieldIdentificationGroup(fieldIndex);
				if (fieldGroup != null) {
					previousIdentificationGroups.remove(fieldGroup);
				}
			}
			
			// The previous groups still present are not used by the current type, flush them into the cache folder
			for(TypeGroup previousGroup : previousIdentificationGroups) {
				previousGroup.flush(idCacheFolderPath);
			}
			// Every group has been flushed or is in use by this type, so the list starts empty
			// until the type ends.
			previousIdentificationGroups.clear();
		}

		// Start type in the IRowWriter.
		Writer writer = rowWriter.startType(type);
		
		// Extraction of the type
		for(String query : type.getSqlQueries()) {
			try {
				// Query execution
				dbResultSet = dbStatement.executeQuery(query);
				
				// Result set metadata recovery
				ResultSetMetaData dbResultSetMetaData = dbResultSet.getMetaData();
				// The break leaves the query loop, so later queries of this type are not run.
				// endType is still called.
				if (fieldIndices.length != dbResultSetMetaData.getColumnCount()) {
					// End of the extraction of the type
					out.print("GROUP_EXPORTER_FIELD_COLUMNS_MISMATCH_ERROR",
						"TYPE", type.getDescription(),
						"FIELDS_NB", fieldIndices.length,
						"COLUMNS_NB", dbResultSetMetaData.getColumnCount());
					
					break;
				}
					
				// Store the field types in the cache
				for(int resultFieldIndex = 1; resultFieldIndex <= resultFieldsNb; resultFieldIndex++) {
					// JDBC columns are 1-based, while resultTypes is 0-based.
					resultTypes[resultFieldIndex - 1] = dbResultSetMetaData.getColumnType(resultFieldIndex);
				}

				// For each returned result line
				while(dbResultSet.next()) {

					Integer currentId = null;

					// For each field of the current element
					for(int resultFieldIndex = 0; resultFieldIndex < resultFieldsNb; resultFieldIndex++) {
						// Read current field value						
						// If the type of data is a CLOB or a BLOB (case Oracle)
						switch(resultTypes[fieldIndices[resultFieldIndex]]) {
						case Types.BLOB:
							Blob blobValue = dbResultSet.getBlob(fieldIndices[resultFieldIndex] + 1);
							if (blobValue != null) {
								long blobLength = blobValue.length();
								// LOB lengths are long, but getBytes and getSubString take an int,
								// so content beyond Integer.MAX_VALUE characters or bytes is not
								// read. LOB positions start at 1.
								if (blobLength > Integer.MAX_VALUE) {
									blobLength = Integer.MAX_VALUE;
								}
								// Binary content is written as a hexadecimal string.
								resultFieldValues[resultFieldIndex] = StringHelper.toHexString(blobValue.getBytes(1, (int)blobLength));
							}
							else {
								resultFieldValues[resultFieldIndex] = null;
							}
							break;
									
						case Types.CLOB:
							// Special recovery of the CLOB content
							Clob clobValue = dbResultSet.getClob(fieldIndices[resultFieldIndex] + 1);
							if (clobValue != null) {
								long clobLength = clobValue.length();
								if (clobLength > Integer.MAX_VALUE) {
									clobLength = Integer.MAX_VALUE;
								}
								resultFieldValues[resultFieldIndex] = clobValue.getSubString(1L, (int)clobLength);
							}
							else {
								resultFieldValues[resultFieldIndex] = null;
							}
							break;
									
						default:
							resultFieldValues[resultFieldIndex] = dbResultSet.getString(fieldIndices[resultFieldIndex] + 1);
							break;
						}
									
						IDecoder decoder = decoders[fieldIndices[resultFieldIndex]];
						if (decoder != null) {
							// The decoder also receives null values from NULL columns.
							resultFieldValues[resultFieldIndex] = decoder.decode(resultFieldIndex, resultFieldValues[resultFieldIndex]);
						}
					}
					
					// Calculation of the primary key depending on the identifier columns (if present)
					if (hasIdentifier) {
						// Key parts are joined with ".", e.g. "SCHEMA" and "T1" give "SCHEMA.T1".
						String identifier = null;
						int currentIdentifierFieldNb = 0; 
						for(int resultFieldIndex = 0; resultFieldIndex < resultFieldsNb; resultFieldIndex++) {
							if (identifierFlags[fieldIndices[resultFieldIndex]]) {
								String identifierFieldPart = resultFieldValues[resultFieldIndex];
								if (identifier == null) {
									identifier = identifierFieldPart;
								}
								else {
									identifier = identifier + "." + identifierFieldPart;
								}
								currentIdentifierFieldNb++;
								
								// Stop when all the fields constituting the primary key have been concatenated
								if (currentIdentifierFieldNb == identifierFieldNb) {
									break;
								}
							}
						}
						
						// Search for an existing identifier
						currentId = group.get(identifier);
						if (currentId == null) {
							// The identifier is not found, we can store the identifier and increment the id counter
							maxElementId++;
							currentId = maxElementId;
							group.put(identifier, currentId);
						}
						else if (!hasCumulative) {
							// In the case where there is no cumulative column, the whole row is skipped and the skipped row counter is incremented
							skippedRowsNb++;
							// A duplicate key without cumulative columns drops the row. It is
							// counted as skipped, not in rowsNb.
							continue;
						}
						// If the cumulative columns are present, the id assigned to the row is the existing id
					}
							
					// If no id has been assigned yet, an id is assigned to the row
					if (currentId == null) {
						// Without a key, a row whose non-cumulative values all equal the previous
						// row's values reuses the last id. Starting from a counter of 0, rows
						// (A,x), (A,y), (B,z) with the second column cumulative get ids 1, 1, 2.
						// Only the previous row is compared, so the rows of one element must come
						// out consecutively. previousValues persists across the queries of the
						// type.
						boolean valueNotChanged = false;
						if (hasCumulative) {
							valueNotChanged = true;
							for(int resultFieldIndex = 0, previousValuesIndex = 0; resultFieldIndex < resultFieldsNb; resultFieldIndex++) {
								if (!cumulativeFlags[fieldIndices[resultFieldIndex]]) {
									String fieldValue = resultFieldValues[resultFieldIndex];
									if (!StringHelper.isEqual(fieldValue, previousValues[previousValuesIndex])) {
										valueNotChanged = false;
										previousValues[previousValuesIndex] = fieldValue;
									}
									// Stops once every non-cumulative field has been compared.
									if (++previousValuesIndex == nonCumulativeFieldsNb) {
										break;
									}
								}
							}
						}
							
						if (valueNotChanged) {
							// If it is the same row as the last line (in the case of types with cumulative columns), reaffect the id of the current row
							currentId = maxElementId;
						}
						else {
							// In the other case a new id is assigned
							maxElementId++;
							currentId = maxElementId;
						}
					}
					
					rowsNb++;
												
					// Start of the row (with the id according to the internal id parameter)
					rowWriter.startRow(writer, typeName, internalId ? currentId : -1);
			
					// Addition of the columns
					for(int resultFieldIndex = 0; resultFieldIndex < resultFieldsNb; resultFieldIndex++) {
						String fieldValue = resultFieldValues[resultFieldIndex];
						
						// If the current field is a reference to an identifier, the identifier is looked for, otherwise -1 is written
						TypeGroup fieldGroup = type.getFieldIdentificationGroup(fieldIndices[resultFieldIndex]);
						if (fieldGroup != null) {
							Integer identifiedValue = fieldGroup.get(fieldValue);
							if (identifiedValue != null) {
								fieldValue = identifiedValue.toString();
							}
							else {
								fieldValue = "-1";
							}
						}
								
						rowWriter.writeColumn(
								writer,
								type.getFieldName(fieldIndices[resultFieldIndex]), 
								fieldValue,
								detachedFlags[fieldIndices[resultFieldIndex]]);
					}
							
					rowWriter.endRow(writer);
				}
						
				dbResultSet.close();
			}
			catch(SQLException e) {
				// Handle the error
				out.print("GROUP_EXPORTER_EXTRACTION_ERROR", "SYSLOG", e.getMessage());
				out.print("GROUP_EXPORTER_EXTRACTION_QUERY_ERROR", "QUERY", query);
							
				// A failing query of a mandatory type counts as fatal. The remaining queries of
				// the type still run.
				if (type.isMandatory()) {
					fatalErrorsNb++;
				}
				else {
					errorsNb++;
				}
				
				try {
					if (dbResultSet != null) {
						dbResultSet.close();
					}
				}
				catch(SQLException e2) {
					out.print("GROUP_EXPORTER_CLOSE_ERROR", "SYSLOG", e2.getMessage());
				}
				
				continue;
			}
		}
		
		// Finish type in the IRowWriter.
		rowWriter.endType(writer);
		
		// If a directory is defined for the type identification cache, add the current and each type group to the list of previous groups
		if (!StringHelper.isNull(idCacheFolderPath)) synchronized (previousIdentificationGroups) {
			// Recorded after the type ends, so the next type can tell which of these groups it
			// still uses.
			previousIdentificationGroups.add(group);
			for(int fieldIndex = 0; fieldIndex < resultFieldsNb; fieldIndex++) {
				TypeGroup fieldGroup = type.getFieldIdentificationGroup(fieldIndex);
				if (fieldGroup != null) {
					previousIdentificationGroups.add(fieldGroup);
				}
			}
		}

		// Type extraction end identification
		long duration = System.currentTimeMillis() - start;
		if (isVerbose) {
			out.print("GROUP_EXPORTER_END_TYPE",
					"ROWS_NB", rowsNb,
					"SKIPPED_ROWS_NB", skippedRowsNb,
					"TYPE", type.getDescription(),
					"DURATION", duration,
					"RATE", duration != 0 ? rowsNb * 1000L / duration + " rows/s" : "N/A");
		}
		
		return rowsNb;
	}	
}
