package app.cyrania.bridge.modules

import android.Manifest
import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import androidx.core.content.ContextCompat
import app.cyrania.bridge.BridgeModule
import app.cyrania.bridge.BridgeOutcome
import app.cyrania.bridge.BridgeRequest
import app.cyrania.bridge.jsonArg
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** `contacts.*` — list, create and delete address-book entries through ContactsContract. */
class ContactsModule(private val context: Context) : BridgeModule {

    override suspend fun invoke(request: BridgeRequest): BridgeOutcome = when (request.method) {
        "contacts.list" -> withPermission(Manifest.permission.READ_CONTACTS) { list(request) }
        "contacts.create" -> withPermission(Manifest.permission.WRITE_CONTACTS) { create(request) }
        "contacts.delete" -> withPermission(Manifest.permission.WRITE_CONTACTS) { delete(request) }
        else -> BridgeOutcome.Err("unsupported", request.method)
    }

    private fun withPermission(permission: String, block: () -> BridgeOutcome): BridgeOutcome =
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            BridgeOutcome.Err("os_permission_missing", "${permission.substringAfterLast('.')} not granted to the launcher")
        } else {
            block()
        }

    /** Contacts by name, each with its phone numbers and e-mail addresses (default limit 200, at most 500). */
    private fun list(request: BridgeRequest): BridgeOutcome {
        val limit = (request.args["limit"]?.jsonPrimitive?.intOrNull ?: 200).coerceIn(1, 500)
        val names = LinkedHashMap<Long, String>()
        context.contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME),
            null, null, "${ContactsContract.Contacts.DISPLAY_NAME} ASC",
        )?.use { c ->
            while (c.moveToNext() && names.size < limit) names[c.getLong(0)] = c.getString(1).orEmpty()
        }
        val phones = HashMap<Long, MutableList<String>>()
        val emails = HashMap<Long, MutableList<String>>()
        context.contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1),
            "${ContactsContract.Data.MIMETYPE} IN (?, ?)",
            arrayOf(Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE),
            null,
        )?.use { c ->
            while (c.moveToNext()) {
                val target = if (c.getString(1) == Phone.CONTENT_ITEM_TYPE) phones else emails
                c.getString(2)?.let { target.getOrPut(c.getLong(0)) { mutableListOf() }.add(it) }
            }
        }
        return BridgeOutcome.Ok(buildJsonArray {
            for ((id, name) in names) add(buildJsonObject {
                put("id", id.toString())
                put("name", name)
                put("phones", JsonArray(phones[id].orEmpty().map { JsonPrimitive(it) }))
                put("emails", JsonArray(emails[id].orEmpty().map { JsonPrimitive(it) }))
            })
        })
    }

    /** A new local contact {name, phone?, email?}; returns its contact id. */
    private fun create(request: BridgeRequest): BridgeOutcome {
        val name = jsonArg(request.args, "name")?.takeIf { it.isNotBlank() }
            ?: return BridgeOutcome.Err("invalid_args", "name required")
        val ops = arrayListOf(
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build(),
            dataRow(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name),
        )
        jsonArg(request.args, "phone")?.takeIf { it.isNotBlank() }?.let { ops.add(dataRow(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, it)) }
        jsonArg(request.args, "email")?.takeIf { it.isNotBlank() }?.let { ops.add(dataRow(Email.CONTENT_ITEM_TYPE, Email.ADDRESS, it)) }
        val results = runCatching { context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops) }
            .getOrElse { return BridgeOutcome.Err("invalid_args", it.message ?: "could not create contact") }
        val rawUri = results.firstOrNull()?.uri ?: return BridgeOutcome.Err("invalid_args", "could not create contact")
        // The provider joins the raw contact into a contact; its id is what list and delete use.
        val contactId = context.contentResolver.query(
            rawUri, arrayOf(ContactsContract.RawContacts.CONTACT_ID), null, null, null,
        )?.use { if (it.moveToFirst()) it.getLong(0) else null } ?: ContentUris.parseId(rawUri)
        return BridgeOutcome.Ok(buildJsonObject { put("id", contactId.toString()) })
    }

    private fun dataRow(mimeType: String, column: String, value: String): ContentProviderOperation =
        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, mimeType)
            .withValue(column, value)
            .build()

    private fun delete(request: BridgeRequest): BridgeOutcome {
        val id = jsonArg(request.args, "id")?.toLongOrNull()
            ?: return BridgeOutcome.Err("invalid_args", "id required")
        val rows = context.contentResolver.delete(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id), null, null)
        return if (rows == 0) BridgeOutcome.Err("invalid_args", "contact not found") else BridgeOutcome.Ok()
    }

    companion object {
        @Volatile private var observer: ContentObserver? = null

        /**
         * Calls [onChange] in [scope] whenever the contacts provider changes. Does nothing until
         * READ_CONTACTS is granted, and registers at most once per process.
         */
        fun observe(context: Context, scope: CoroutineScope, onChange: suspend () -> Unit) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED
            ) return
            synchronized(this) {
                if (observer != null) return
                val o = object : ContentObserver(Handler(Looper.getMainLooper())) {
                    override fun onChange(selfChange: Boolean) {
                        scope.launch { onChange() }
                    }
                }
                context.applicationContext.contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, o)
                observer = o
            }
        }
    }
}
