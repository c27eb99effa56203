/*
 * Tracks users as a string set in a private preferences file and answers UserManager queries by
 * combining that set with the facade. getUsers lists only stored users for whom the facade reports
 * a post-activated digipass. Lookup and deletion first pass the user through the resolver. A user
 * appears only after addUser has stored it.
 */
package com.cyvevex.orchestration.client.internal.digipass;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvevex.orchestration.client.obfuscated.ServiceLocator;
import com.cyvevex.orchestration.client.user.OrchestrationUser;
import com.cyvevex.orchestration.client.user.UserInformation;
import com.cyvevex.orchestration.client.user.UserManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * The users activated on this device, kept beside their digipasses.
 */
public class DigipassUserManager implements UserManager {

    private static final String USERS = "users";

    private final SharedPreferences preferences;
    private final DigipassFacade facade;
    private final ServiceLocator serviceLocator;
    /** Gives a user without a domain the default one, as the flows do. */
    private final UnaryOperator<OrchestrationUser> resolver;

    public DigipassUserManager(Context context, DigipassFacade facade, ServiceLocator serviceLocator, UnaryOperator<OrchestrationUser> resolver) {
        this.preferences = context.getSharedPreferences("orchestration_users", Context.MODE_PRIVATE);
        this.facade = facade;
        this.serviceLocator = serviceLocator;
        this.resolver = resolver;
    }

    private static String key(OrchestrationUser user) {
        // A user "u1" with no domain becomes "u1\n", and with domain "d" becomes "u1\nd"; getUsers
        // splits on the newline to rebuild the user.
        return user.getUserIdentifier() + "\n" + (user.getDomain() == null ? "" : user.getDomain());
    }

    private void store(OrchestrationUser user, boolean add) {
        // The set from getStringSet is copied before editing, because SharedPreferences may return
        // its own instance, which must not be modified.
        final Set<String> users = new HashSet<>(preferences.getStringSet(USERS, new HashSet<>()));
        if (add) {
            users.add(key(user));
        } else {
            users.remove(key(user));
        }
        preferences.edit().putStringSet(USERS, users).apply();
    }

    /** Records a user whose digipasses are being activated. */
    public void addUser(OrchestrationUser user) {
        store(user, true);
    }

    @Override
    public List<OrchestrationUser> getUsers() {
        final List<OrchestrationUser> users = new ArrayList<>();
        for (String key : preferences.getStringSet(USERS, new HashSet<>())) {
            // Limit -1 keeps the trailing empty part, so a key without a domain still yields
            // parts[1] as "", which is mapped back to null.
            final String[] parts = key.split("\n", -1);
            final OrchestrationUser user = new OrchestrationUser(parts[0], parts[1].isEmpty() ? null : parts[1]);
            // Stored users without a post-activated digipass are skipped here, not removed from
            // the set.
            if (facade.hasPostActivatedDigipass(serviceLocator, user)) {
                users.add(user);
            }
        }
        return users;
    }

    @Override
    public UserInformation getUserInformation(OrchestrationUser orchestrationUser) {
        return facade.getUserInformation(serviceLocator, resolver.apply(orchestrationUser));
    }

    @Override
    public void deleteUser(OrchestrationUser orchestrationUser) {
        // The resolved user is used both for the facade and for the key removed from the set.
        final OrchestrationUser user = resolver.apply(orchestrationUser);
        facade.deleteDigipasses(serviceLocator, user);
        store(user, false);
    }
}
