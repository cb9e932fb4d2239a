/*
 * Routes each request by partner name to one cached provider and turns the app's callback into the
 * Kotlin completion the provider expects. Only ADCSamsungHealthDataProvider.PARTNER_NAME is
 * served; for any other name the request is dropped and its callback never runs. The registration
 * methods only store into the static LoggerProvider, so they act the same whichever handler
 * instance receives them.
 */
package app.partner;

import android.content.Context;

import com.soltetix.partner.shealth.ADCSamsungHealthDataProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Hands the app's connect, read and write requests to the named partner and its answer back to
 * the request's callback. The loggers, notifier and encryptor registered through INSTANCE are
 * shared by every request and reach the partner module through LoggerProvider.
 */
public final class PartnerRequestHandler {

    /**
     * Static, so the loggers, notifier and encryptor outlive any handler instance.
     */
    public static final LoggerProvider LoggerProvider = new LoggerProvider();
    // The same provider under the names the partner module's files use.
    public static final LoggerProvider loggerProvider = LoggerProvider;
    public static final LoggerProvider provider = LoggerProvider;
    /**
     * Built with a null context, so creating it opens no registry.
     */
    public static final PartnerRequestHandler INSTANCE = new PartnerRequestHandler(null);

    // One provider is kept for the context, so the connection a connect request makes serves the
    // later requests.
    private static ADCSamsungHealthDataProvider samsungHealth;

    private final Context context;

    public PartnerRequestHandler(Context context) {
        this.context = context;
        // Each handler made with a context points the shared registry at that context's files
        // folder.
        if (context != null) HealthDataRegistry.registry.open(context);
    }

    private PartnerProvider partner(String partnerName) {
        if (!ADCSamsungHealthDataProvider.PARTNER_NAME.equals(partnerName)) return null;
        synchronized (PartnerRequestHandler.class) {
            // Locks on the class because samsungHealth is static. A handler with a different
            // context, compared by identity, replaces the cached provider.
            if (samsungHealth == null || samsungHealth.getMContext() != context)
                samsungHealth = new ADCSamsungHealthDataProvider(context);
            return samsungHealth;
        }
    }

    /**
     * Wraps the callback as a Function1 that forwards the JSON and returns Unit.INSTANCE, as a
     * Kotlin Unit-returning function must.
     */
    private static Function1<String, Unit> completion(PartnerResultCallback callback) {
        return json -> {
            callback.complete(json);
            return Unit.INSTANCE;
        };
    }

    public void connect(String partnerName, String json, PartnerResultCallback callback) {
        PartnerProvider partner = partner(partnerName);
        if (partner != null) partner.connectWithPartner(partnerName, json, completion(callback));
    }

    public void read(String partnerName, String json, PartnerResultCallback callback) {
        PartnerProvider partner = partner(partnerName);
        if (partner != null) partner.readWithPartner(partnerName, json, completion(callback));
    }

    public void write(String partnerName, String json, PartnerResultCallback callback) {
        PartnerProvider partner = partner(partnerName);
        if (partner != null) partner.writeWithPartner(partnerName, json, completion(callback));
    }

    public void addNotifier(PartnerNotifier notifier) {
        // Only one notifier is held, so a later call replaces the earlier one; addEncryptor
        // behaves the same way.
        LoggerProvider.notifier = notifier;
    }

    public void addLogger(Logger logger) {
        // Duplicates are allowed, so registering the same logger twice makes it both the first and
        // the second logger.
        LoggerProvider.loggers.add(logger);
    }

    public void removeLogger(Logger logger) {
        LoggerProvider.loggers.remove(logger);
    }

    public void addEncryptor(PartnerEncryptor encryptor) {
        LoggerProvider.encryptor = encryptor;
    }

    /**
     * The registered parts. The partner module writes each message to the logger and again to the
     * second logger: the first and second registered, null while none is.
     */
    public static final class LoggerProvider {
        /**
         * CopyOnWriteArrayList lets loggers be added or removed while the module is reading them.
         */
        private final List<Logger> loggers = new CopyOnWriteArrayList<>();
        private volatile PartnerNotifier notifier;
        private volatile PartnerEncryptor encryptor;

        private Logger logger(int index) {
            // Reads a snapshot array, so a logger removed concurrently cannot cause an index
            // error. With only one logger registered, every index-1 getter returns null.
            Object[] all = loggers.toArray();
            return index < all.length ? (Logger) all[index] : null;
        }

        public Logger getLogger() {
            return logger(0);
        }

        public Logger getInfoLogger() {
            return logger(0);
        }

        public Logger getDebugLogger() {
            return logger(1);
        }

        public Logger getSecondaryLogger() {
            return logger(1);
        }

        public Logger getValueLogger() {
            return logger(1);
        }

        public Logger getRemoteLogger() {
            return logger(1);
        }

        public Logger getErrorLogger() {
            return logger(1);
        }

        public PartnerNotifier getNotifier() {
            return notifier;
        }

        public PartnerEncryptor getEncryptor() {
            return encryptor;
        }
    }
}
