/*
 * Runs the foreground bridge service. Bound hosts call invoke, which checks origin and grant,
 * routes by method prefix to a module built in ensureModules, and audit-logs the result. Platform
 * events arrive as start intents from the companion helpers and are handled on the IO scope. They
 * reach web apps through emit, which calls registered sinks on the main thread or queues the event
 * in the repository until a sink registers. A mail poll loop and a contacts observer are kept
 * alive while their conditions hold, and the running service is published through a volatile
 * static.
 */
package app.cyrania.bridge

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import app.cyrania.CyraNiaApp
import app.cyrania.R
import app.cyrania.alarms.AlarmScheduler
import app.cyrania.bridge.modules.AlarmsModule
import app.cyrania.bridge.modules.BluetoothModule
import app.cyrania.bridge.modules.CalendarModule
import app.cyrania.bridge.modules.ContactsModule
import app.cyrania.bridge.modules.FilesModule
import app.cyrania.bridge.modules.IntentsModule
import app.cyrania.bridge.modules.MailModule
import app.cyrania.bridge.modules.NfcModule
import app.cyrania.bridge.modules.NotifyModule
import app.cyrania.bridge.modules.SmsModule
import app.cyrania.bridge.modules.TelephonyModule
import app.cyrania.bridge.modules.UsbModule
import app.cyrania.catalog.Capability
import app.cyrania.catalog.CapabilityKind
import app.cyrania.catalog.GrantLevel
import app.cyrania.data.AppRepository
import app.cyrania.data.InstalledWebApp
import app.cyrania.data.canonicalOrigin
import app.cyrania.mail.MailConfigStore
import app.cyrania.mail.MailPoller
import app.cyrania.ui.home.HomeActivity
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The local bridge service. Bound clients forward webapp calls to [invoke], which checks the origin
 * lock and the capability grant before dispatching to a [BridgeModule]; every outcome is audit-logged.
 *
 * It runs as a foreground (hosting) service so inbound events (SMS, MMS, telephony, alarms) are still
 * delivered, or queued for webapps that aren't open. [repository] is exposed so [BridgeModule]s can read policy.
 */
class BridgeService : Service() {

    /**
     * Set in onCreate from the application instance before any coroutine starts; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var repository: AppRepository
        private set

    private val binder = LocalBinder()
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. The empty handler drops
     * uncaught exceptions from launched coroutines. The whole scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, _ -> })
    /**
     * Copy-on-write, so emit can filter it from IO threads while hosts register and unregister
     * sinks.
     */
    private val sinks = CopyOnWriteArrayList<BridgeEventSink>()
    /**
     * Keyed by capability id, which is the method prefix before the first dot; filled once, under
     * its own lock, by ensureModules.
     */
    private val modules = LinkedHashMap<String, BridgeModule>()
    /**
     * Non-null while a mail poll loop may be running; the loop clears it when it ends on its own.
     */
    private var mailPollJob: Job? = null
    /**
     * Ends up true only when the contacts observer was set up while the contacts permission was
     * granted.
     */
    private var observingContacts = false

    override fun onCreate() {
        super.onCreate()
        val app = CyraNiaApp.instance
        repository = app.repository
        // startForeground comes first because a service started with startForegroundService must
        // enter the foreground soon after it starts.
        startAsForeground()
        // Published only after the foreground start, and cleared again in onDestroy.
        instance = this
        scope.launch {
            ensureModules()
            maybeObserveContacts()
            maybeStartMailPoll()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Repeated on every start command, since every companion helper starts the service with
        // startForegroundService.
        startAsForeground()
        scope.launch {
            ensureModules()
            maybeObserveContacts()
            maybeStartMailPoll()
            // A START_STICKY restart can deliver a null intent; then only the setup steps above
            // run.
            intent ?: return@launch
            when (intent.action) {
                ACTION_INCOMING_SMS -> handleIncomingSms(intent)
                ACTION_INCOMING_MMS -> handleIncomingMms(intent)
                ACTION_COMPOSE -> handleCompose(intent)
                ACTION_ALARM -> handleAlarm(intent)
                ACTION_TELEPHONY_EVENT -> handleTelephonyEvent(intent)
            }
        }
        // Asks the system to recreate the service after its process is killed.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        // Background work and accessory connections are stopped before instance is cleared and the
        // scope is cancelled.
        mailPollJob?.cancel()
        (modules["bluetooth"] as? BluetoothModule)?.shutdown()
        (modules["usb"] as? UsbModule)?.closeAll()
        instance = null
        scope.cancel()
        super.onDestroy()
    }

    /** Releases Bluetooth if this app is its current owner. */
    fun releaseBluetooth(webAppId: String) {
        // Does nothing if the modules are not built yet or the bluetooth entry is not a
        // BluetoothModule.
        val bt = modules["bluetooth"] as? BluetoothModule ?: return
        bt.releaseIfOwner(webAppId)
    }

    fun restartMailPoll() {
        // Cancelling makes isActive false at once, so maybeStartMailPoll launches a fresh loop
        // that reads the mail settings again.
        mailPollJob?.cancel()
        maybeStartMailPoll()
    }

    private fun ensureModules() {
        // The first caller fills the map while holding its lock; later callers find it non-empty
        // and return. Each key must equal the capability id that invoke takes from a method name,
        // so sms.send looks up the sms entry.
        synchronized(modules) {
            if (modules.isNotEmpty()) return
            modules["contacts"] = ContactsModule(this)
            modules["calendar"] = CalendarModule(this)
            modules["telephony"] = TelephonyModule(this)
            modules["files"] = FilesModule(this)
            modules["sms"] = SmsModule(this)
            modules["intents"] = IntentsModule(this)
            modules["notify"] = NotifyModule(this)
            modules["alarms"] = AlarmsModule(this)
            modules["mail"] = MailModule(this)
            modules["nfc"] = NfcModule(this)
            modules["bluetooth"] = BluetoothModule(this)
            modules["usb"] = UsbModule(this)
        }
    }

    private fun maybeStartMailPoll() {
        // Keeps to a single loop: a job that is still active means polling is already running.
        if (mailPollJob?.isActive == true) return
        mailPollJob = scope.launch {
            // The conditions are checked again before each poll, so removing the mail config or
            // the mail holder ends the loop within one 60 second wait.
            while (isActive && shouldPollMail()) {
                MailPoller.pollOnce(this@BridgeService)
                delay(60_000L)
            }
            // Cleared so that a later call can start polling again once the conditions hold.
            mailPollJob = null
        }
    }

    private suspend fun shouldPollMail(): Boolean =
        MailConfigStore.load(this) != null && repository.mailHolderId() != null

    private fun maybeObserveContacts() {
        if (observingContacts) return
        observingContacts = true
        ContactsModule.observe(this, scope) { emitContactsChanged() }
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.READ_CONTACTS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Without the contacts permission the flag is cleared, so a later start command tries
            // again.
            observingContacts = false
        }
    }

    fun registerSink(sink: BridgeEventSink) {
        // Skips duplicate registration, but the queued-event flush still runs on every call.
        if (sink !in sinks) sinks.add(sink)
        // Flush any events queued while this webapp had no live sink.
        scope.launch { flushPending(sink) }
    }

    fun unregisterSink(sink: BridgeEventSink) {
        sinks.remove(sink)
    }

    /**
     * Handles a guest→native call: checks that the WebView origin matches the app's origin and that the
     * capability is granted, then dispatches to the module and audit-logs the outcome.
     */
    suspend fun invoke(
        app: InstalledWebApp,
        method: String,
        args: JsonObject,
        webViewOrigin: String?,
    ): BridgeOutcome {
        // A missing WebView origin always fails; otherwise both origins pass through
        // canonicalOrigin before they are compared.
        if (webViewOrigin == null || canonicalOrigin(webViewOrigin) != canonicalOrigin(app.origin)) {
            repository.log(app.id, "bridge", method.substringBefore('.'), method, "origin_mismatch")
            return BridgeOutcome.Err("origin_mismatch", "Bridge is locked to ${app.origin}")
        }

        // The capability id is the text before the first dot: contacts.list gives contacts, and a
        // method with no dot is used whole.
        val capId = method.substringBefore('.')
        val cap = Capability.fromId(capId) ?: run {
            repository.log(app.id, "bridge", capId, method, "unsupported")
            return BridgeOutcome.Err("unsupported", "Unknown method $method")
        }

        // Capabilities that aren't bridge capabilities are served through the standard web APIs,
        // so a bridge request for one is refused as unsupported rather than as not granted.
        if (cap.kind != CapabilityKind.BRIDGE) {
            repository.log(app.id, "bridge", cap.id, method, "unsupported")
            return BridgeOutcome.Err("unsupported", "Use the standard web API for ${cap.id}")
        }

        val level = repository.grantLevel(app.id, cap)
        // The checks run in order: origin, known capability, bridge kind, grant level. The first
        // failure is logged and returned, and the module is never reached.
        if (level == GrantLevel.DENIED) {
            repository.log(app.id, "bridge", cap.id, method, "not_granted")
            return BridgeOutcome.Err("not_granted", "${cap.id} is revoked")
        }
        // CONFIRM_EACH asks the user before every call; a refusal or no one to ask cancels it.
        if (level == GrantLevel.CONFIRM_EACH && !confirm(app, method)) {
            repository.log(app.id, "bridge", cap.id, method, "cancelled")
            return BridgeOutcome.Err("cancelled", "The user did not allow $method")
        }
        // A ONCE grant is used up by the call it allows.
        if (level == GrantLevel.ONCE) repository.consumeOnce(app.id, cap)

        // Built here as well because a bound client can call invoke before the startup coroutine
        // has built the modules.
        ensureModules()
        // A capability with no module entry is answered as unsupported.
        val module = modules[capId] ?: return BridgeOutcome.Err("unsupported", "No module for $capId")
        val req = BridgeRequest(app.id, app.origin, method, args)
        val result = module.invoke(req)
        // The audit entry records ok or the module's own error code.
        val outcome = when (result) {
            is BridgeOutcome.Ok -> "ok"
            is BridgeOutcome.Err -> result.code
        }
        repository.log(app.id, "bridge", cap.id, method, outcome)
        return result
    }

    /**
     * Who asks the user to confirm a call, by web app id: the open host of that app. An asker shows
     * the question and answers through [BridgeConfirms.complete] under the id it is given.
     */
    val confirmAskers = ConcurrentHashMap<String, (id: String, method: String) -> Unit>()

    private suspend fun confirm(app: InstalledWebApp, method: String): Boolean {
        // With no open host registered for the app, the call is refused without asking.
        val ask = confirmAskers[app.id] ?: return false
        // A fresh random id ties the asker's answer to this one pending call.
        val id = UUID.randomUUID().toString()
        val answer = BridgeConfirms.register(id)
        // The asker runs on the main thread because it shows the question to the user.
        withContext(Dispatchers.Main) { ask(id, method) }
        // Suspends with no timeout until BridgeConfirms.complete is called with this id.
        return answer.await()
    }

    /**
     * Delivers an event to [webAppId]'s live sinks, or queues it if the webapp has none.
     */
    suspend fun emit(webAppId: String, event: String, payloadJson: String) {
        // Matches by web app id, so every open sink of that app receives the event.
        val targets = sinks.filter { it.webAppId == webAppId }
        if (targets.isEmpty()) {
            // With no live sink, the event is stored in the repository and later handed over by
            // flushPending when a sink for this app registers.
            repository.enqueueEvent(webAppId, event, payloadJson)
        } else {
            withContext(Dispatchers.Main) { targets.forEach { it.dispatchEvent(event, payloadJson) } }
        }
    }

    /** Delivers the events queued for a sink's webapp. */
    private suspend fun flushPending(sink: BridgeEventSink) {
        // Events are dispatched on the main thread in the order takePendingEvents returns them.
        val pending = repository.takePendingEvents(sink.webAppId)
        withContext(Dispatchers.Main) { pending.forEach { sink.dispatchEvent(it.event, it.payloadJson) } }
    }

    private suspend fun emitContactsChanged() {
        // Every installed app whose contacts grant is anything but DENIED gets contacts.changed
        // with an empty payload; apps with no open sink get it queued.
        for (app in repository.allApps()) {
            if (repository.grantLevel(app.id, Capability.CONTACTS) != GrantLevel.DENIED) {
                emit(app.id, "contacts.changed", "{}")
            }
        }
    }

    private suspend fun handleIncomingSms(intent: Intent) {
        // Missing extras become empty strings rather than null.
        val from = intent.getStringExtra(EXTRA_FROM).orEmpty()
        val body = intent.getStringExtra(EXTRA_BODY).orEmpty()
        // Only the current SMS holder receives the message. The audit entry is written even when
        // there is no holder, with webAppId=none as its outcome.
        val target = repository.smsHolderId()
        repository.log(
            target,
            "inbound",
            Capability.SMS.id,
            "sms.received",
            if (target == null) "webAppId=none" else "ok",
            from,
        )
        val payload = buildJsonObject {
            put("from", from)
            put("body", body)
            // The time the service handled the intent, in epoch milliseconds.
            put("timestamp", System.currentTimeMillis())
        }.toString()
        // With no holder the message stops here, after it has been logged.
        target ?: return
        emit(target, "sms.received", payload)
        SmsNotifications.notify(this, target, from)
    }

    private suspend fun handleIncomingMms(intent: Intent) {
        val from = intent.getStringExtra(EXTRA_FROM).orEmpty()
        val subject = intent.getStringExtra(EXTRA_SUBJECT).orEmpty()
        // MMS uses the same routing as SMS: events go to the SMS holder.
        val target = repository.smsHolderId()
        repository.log(
            target,
            "inbound",
            Capability.SMS.id,
            "sms.mmsReceived",
            if (target == null) "webAppId=none" else "ok",
            from,
        )
        val payload = buildJsonObject {
            put("from", from)
            put("subject", subject)
            put("timestamp", System.currentTimeMillis())
        }.toString()
        target ?: return
        emit(target, "sms.mmsReceived", payload)
        SmsNotifications.notifyMms(this, target, from)
    }

    private suspend fun handleTelephonyEvent(intent: Intent) {
        // The intent's event name serves as both the audit method and the emitted event name.
        val event = intent.getStringExtra(EXTRA_TELEPHONY_EVENT).orEmpty()
        val payload = intent.getStringExtra(EXTRA_TELEPHONY_PAYLOAD).orEmpty()
        val target = repository.telephonyHolderId()
        repository.log(
            target,
            "inbound",
            Capability.TELEPHONY.id,
            event,
            if (target == null) "webAppId=none" else "ok",
        )
        target ?: return
        // A blank payload is sent as an empty object.
        emit(target, event, payload.ifBlank { "{}" })
        if (event == "telephony.incoming") {
            // Reads the handle field of the payload. A payload that is not a JSON object, or that
            // lacks a primitive handle, gives an empty string, and the notification then uses the
            // generic text.
            val from = runCatching {
                bridgeJson.parseToJsonElement(payload).jsonObject["handle"]?.jsonPrimitive?.content
            }.getOrNull().orEmpty()
            OriginNotifications.post(
                this,
                target,
                "Incoming call",
                if (from.isBlank()) "Open the phone web app" else "From $from",
            )
        }
    }

    private suspend fun handleCompose(intent: Intent) {
        // Compose requests are dropped without an audit entry when there is no SMS holder.
        val target = repository.smsHolderId() ?: return
        val to = intent.getStringExtra(EXTRA_TO).orEmpty()
        val body = intent.getStringExtra(EXTRA_BODY).orEmpty()
        val payload = buildJsonObject {
            put("to", to)
            put("body", body)
        }.toString()
        emit(target, "sms.composeRequested", payload)
    }

    private suspend fun handleAlarm(intent: Intent) {
        val webAppIdExtra = intent.getStringExtra(EXTRA_ALARM_WEB_APP_ID).orEmpty()
        val alarmId = intent.getStringExtra(EXTRA_ALARM_ID).orEmpty()
        // Both ids are required, the alarm must still exist, and it must belong to the app named
        // in the intent; any failure drops the intent silently.
        if (webAppIdExtra.isBlank() || alarmId.isBlank()) return
        val alarm = repository.getAlarm(alarmId) ?: return
        if (alarm.webAppId != webAppIdExtra) return
        val payload = buildJsonObject {
            put("id", alarm.id)
            put("title", alarm.title)
            put("body", alarm.body)
            // url is included only when the alarm has one.
            alarm.url?.let { put("url", it) }
            put("triggerAt", alarm.triggerAt)
        }.toString()
        emit(webAppIdExtra, "alarms.fired", payload)
        OriginNotifications.post(
            this, webAppIdExtra, alarm.title, alarm.body, alarm.url,
        )
        repository.log(webAppIdExtra, "inbound", Capability.ALARMS.id, "alarms.fired", "ok")
        // After delivery the alarm's record is deleted and its scheduled trigger is cancelled.
        repository.deleteAlarm(alarmId)
        AlarmScheduler.cancel(this, alarmId)
    }

    private fun startAsForeground() {
        // Low-importance channel for the persistent hosting notification; creating the channel
        // again on each call is allowed by the platform.
        val channel = NotificationChannelCompat.Builder(FGS_CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
            .setName(getString(R.string.fgs_channel))
            .build()
        NotificationManagerCompat.from(this).createNotificationChannel(channel)

        // Tapping the notification opens HomeActivity.
        val openIntent = PendingIntent.getActivity(
            this, 0, Intent(this, HomeActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification: Notification = NotificationCompat.Builder(this, FGS_CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_fg)
            .setContentTitle(getString(R.string.fgs_title))
            .setContentText(getString(R.string.fgs_text))
            .setContentIntent(openIntent)
            .setOngoing(true)
            .build()

        // The connected-device type is added only on API 34 and later; older versions get special
        // use and remote messaging only.
        val types = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE or
            ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0)
        ServiceCompat.startForeground(this, FGS_ID, notification, types)
    }

    inner class LocalBinder : Binder() {
        fun service(): BridgeService = this@BridgeService
    }

    companion object {
        const val FGS_CHANNEL = "hosting"
        const val FGS_ID = 1

        const val ACTION_INCOMING_SMS = "app.cyrania.INCOMING_SMS"
        const val ACTION_INCOMING_MMS = "app.cyrania.INCOMING_MMS"
        const val ACTION_COMPOSE = "app.cyrania.SMS_COMPOSE"
        const val ACTION_ALARM = "app.cyrania.ALARM"
        const val ACTION_TELEPHONY_EVENT = "app.cyrania.TELEPHONY_EVENT"
        const val EXTRA_FROM = "from"
        const val EXTRA_BODY = "body"
        const val EXTRA_SUBJECT = "subject"
        const val EXTRA_TO = "to"
        const val EXTRA_ALARM_WEB_APP_ID = "alarmWebAppId"
        const val EXTRA_ALARM_ID = "alarmId"
        const val EXTRA_TELEPHONY_EVENT = "telephonyEvent"
        const val EXTRA_TELEPHONY_PAYLOAD = "telephonyPayload"

        /**
         * Written in onCreate and onDestroy and read from other threads, hence volatile.
         */
        @Volatile
        private var instance: BridgeService? = null
        /**
         * Null before the service is created and after it is destroyed.
         */
        fun instanceOrNull(): BridgeService? = instance

        /** Starts the service in the foreground. */
        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, BridgeService::class.java),
            )
        }

        /** Forwards an inbound SMS to the service so it can be delivered to the SMS-holder webapp. */
        fun incomingSms(context: Context, from: String, body: String) {
            // Each helper passes its data as extras under an action that onStartCommand dispatches
            // on.
            val intent = Intent(context, BridgeService::class.java).apply {
                action = ACTION_INCOMING_SMS
                putExtra(EXTRA_FROM, from)
                putExtra(EXTRA_BODY, body)
            }
            context.startForegroundService(intent)
        }

        /** Forwards an inbound MMS to the service so it can be delivered to the SMS-holder webapp. */
        fun incomingMms(context: Context, from: String, subject: String) {
            val intent = Intent(context, BridgeService::class.java).apply {
                action = ACTION_INCOMING_MMS
                putExtra(EXTRA_FROM, from)
                putExtra(EXTRA_SUBJECT, subject)
            }
            context.startForegroundService(intent)
        }

        /** Forwards a telephony event and its JSON payload to the telephony holder. */
        fun telephonyEvent(context: Context, event: String, payloadJson: String) {
            val intent = Intent(context, BridgeService::class.java).apply {
                action = ACTION_TELEPHONY_EVENT
                putExtra(EXTRA_TELEPHONY_EVENT, event)
                putExtra(EXTRA_TELEPHONY_PAYLOAD, payloadJson)
            }
            context.startForegroundService(intent)
        }

        /** Asks the SMS-holding webapp to compose a message. */
        fun compose(context: Context, to: String, body: String) {
            val intent = Intent(context, BridgeService::class.java).apply {
                action = ACTION_COMPOSE
                putExtra(EXTRA_TO, to)
                putExtra(EXTRA_BODY, body)
            }
            context.startForegroundService(intent)
        }

        /** Routes a fired alarm back to the webapp that scheduled it ([EXTRA_ALARM_WEB_APP_ID]). */
        fun alarmFired(context: Context, webAppId: String, alarmId: String) {
            val intent = Intent(context, BridgeService::class.java).apply {
                action = ACTION_ALARM
                putExtra(EXTRA_ALARM_WEB_APP_ID, webAppId)
                putExtra(EXTRA_ALARM_ID, alarmId)
            }
            context.startForegroundService(intent)
        }
    }
}

/**
 * Returns a primitive's string content, or null when the key is missing or holds JSON null. A key
 * holding an object or array makes jsonPrimitive throw IllegalArgumentException. For example, with
 * {"to":"555"} the key to gives 555.
 */
fun jsonArg(obj: JsonObject, key: String): String? =
    obj[key]?.jsonPrimitive?.contentOrNull

/** The same lookup as [jsonArg], called on the arguments object. */
@JvmName("jsonArgOf")
fun JsonObject.jsonArg(key: String): String? = jsonArg(this, key)
