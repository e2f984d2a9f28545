// Stand-in for the contacts provider (com.android.contacts): raw contacts and their data rows;
// a contact is its raw contact, named by its structured-name row.
package app.cyrania.stubs

import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.StructuredName

class ContactsProviderStub : TableProvider(
    listOf(
        "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT)",
        "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT)",
        // contacts and data rows read through views with the contract's column names.
        "CREATE VIEW contacts AS SELECT r._id AS _id, (SELECT data1 FROM data d WHERE d.raw_contact_id = r._id " +
            "AND d.mimetype = '${StructuredName.CONTENT_ITEM_TYPE}') AS display_name FROM raw_contacts r",
        "CREATE VIEW data_view AS SELECT _id, raw_contact_id, raw_contact_id AS contact_id, mimetype, data1 FROM data",
        "CREATE VIEW raw_contacts_view AS SELECT _id, _id AS contact_id, account_type, account_name FROM raw_contacts",
    ),
) {
    override fun table(uri: Uri): String? = when (uri.pathSegments.firstOrNull()) {
        "raw_contacts" -> "raw_contacts"
        "data" -> "data"
        "contacts" -> "contacts"
        else -> null
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? {
        val view = when (table(uri)) {
            "data" -> "data_view"
            "raw_contacts" -> "raw_contacts_view"
            else -> return super.query(uri, projection, selection, args, sort)
        }
        val id = rowId(uri)
        val where = listOfNotNull(selection?.let { "($it)" }, id?.let { "_id = ?" }).joinToString(" AND ").ifEmpty { null }
        val whereArgs = ((args?.toList() ?: emptyList()) + listOfNotNull(id?.toString())).toTypedArray()
        return db.query(view, projection?.map { it }?.toTypedArray(), where, whereArgs, null, null, sort)
    }

    /** Every change is a change of the contacts, as the real provider reports it. */
    override fun changed(uri: Uri) = super.changed(ContactsContract.Contacts.CONTENT_URI)

    /** Deleting a contact deletes its raw contact and data rows. */
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        if (table(uri) != "contacts") return super.delete(uri, selection, args)
        val id = rowId(uri)?.toString() ?: return 0
        db.delete("data", "raw_contact_id = ?", arrayOf(id))
        return db.delete("raw_contacts", "_id = ?", arrayOf(id)).also { if (it > 0) changed(uri) }
    }
}
