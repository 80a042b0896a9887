/*
 * Turns any throwable into a fixed code and a French user message by walking its cause chain, and
 * builds a diagnostic text report from the same throwable. of() decides on the first
 * SessionExpired or SecurityException found, matching a SecurityException's message against known
 * texts, and an identity set stops the walk on cyclic cause chains. report() lists only class
 * names and stack frames, never exception messages.
 */
package com.rallato.launcher;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/** Centralizes user-safe failure wording while keeping a diagnostic report. */
final class LauncherFailure {
    /**
     * of() recognizes this type by its class, not by its message.
     */
    static final class SessionExpired extends SecurityException {
        SessionExpired() { super("Session expirée"); }
    }

    final String code, message;
    final Throwable error;
    private LauncherFailure(String code, String message, Throwable error) {
        this.code = code; this.message = message; this.error = error;
    }

    /**
     * True only when of() found a SessionExpired in the cause chain.
     */
    boolean sessionExpired() { return code.equals("SESSION_EXPIRED"); }

    static LauncherFailure of(Throwable failure) {
        final Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // seen.add returns false when a cause is met again, which ends the loop on a cycle.
        for (Throwable t = failure; t != null && seen.add(t); t = t.getCause()) {
            if (t instanceof SessionExpired) return new LauncherFailure("SESSION_EXPIRED", "Session expirée. Reconnecte-toi.", failure);
            // Other throwables are skipped, and the first SecurityException decides the result;
            // for example, SecurityException("Signature invalide") wrapped in a RuntimeException
            // gives SIGNATURE_INVALID.
            if (!(t instanceof SecurityException)) continue;
            // A null message is treated as empty and so falls through to SECURITY_REFUSED.
            String m = t.getMessage() == null ? "" : t.getMessage();
            if (m.equals("Manifeste expiré")) return new LauncherFailure("MANIFEST_EXPIRED", "Distribution expirée. Publication à renouveler.", failure);
            if (m.equals("Signature invalide")) return new LauncherFailure("SIGNATURE_INVALID", "Signature invalide · mise à jour bloquée.", failure);
            if (m.startsWith("Rollback non autorisé")) return new LauncherFailure("ROLLBACK_REFUSED", "Version antérieure refusée · publication à corriger.", failure);
            if (m.startsWith("Fichier non signé dans l’installation :")) return new LauncherFailure("UNSIGNED_FILE", "Fichier non signé · réparer via Maintenance.", failure);
            if (m.startsWith("Réparation requise :") || m.startsWith("Intégrité invalide :") || m.startsWith("SHA-256 incorrect :"))
                return new LauncherFailure("FILE_INTEGRITY", "Fichiers à réparer via Paramètres → Maintenance.", failure);
            if (m.equals("État local invalide") || m.equals("Identité locale invalide"))
                return new LauncherFailure("LOCAL_STATE_INVALID", "État d’installation invalide · voir launcher.log.", failure);
            if (m.equals("Manifeste incompatible") || m.equals("Manifeste invalide") || m.equals("Entrée invalide"))
                return new LauncherFailure("MANIFEST_INVALID", "Distribution incompatible · voir launcher.log.", failure);
            // Any SecurityException message not matched above ends here.
            return new LauncherFailure("SECURITY_REFUSED", "Vérification refusée · consulter launcher.log.", failure);
        }
        // Reached when the chain holds no SecurityException at all.
        return new LauncherFailure("OPERATION_FAILED", "Opération interrompue · consulter launcher.log.", failure);
    }

    String report(String phase) {
        // A phase is kept only if it is 1 to 40 lowercase letters or underscores; "verify_files"
        // is kept, while "Verify" or null becomes "unknown".
        StringBuilder text = new StringBuilder("code=").append(code).append(" phase=").append(phase != null && phase.matches("[a-z_]{1,40}") ? phase : "unknown");
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        int depth = 0;
        // At most 6 throwables are listed, and the identity set also ends the walk on a cycle.
        for (Throwable t = error; t != null && seen.add(t) && depth++ < 6; t = t.getCause()) {
            text.append("\nexception=").append(t.getClass().getName());
            // Up to 10 frames per throwable, each written as class.method:line.
            for (int i = 0; i < Math.min(10, t.getStackTrace().length); i++) {
                StackTraceElement e = t.getStackTrace()[i];
                text.append("\n  at ").append(e.getClassName()).append('.').append(e.getMethodName()).append(':').append(e.getLineNumber());
            }
        }
        return text.toString();
    }
}
