/*
 * Carries an ExportStoreError as an exception whose message is the enum constant's name.
 */
package ai.ralvolia.appcore

class ExportStoreException(val error: ExportStoreError) : Exception(error.name)
