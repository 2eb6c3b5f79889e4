/*
 * Authenticates users against an LDAP directory through JNDI and decides whether a user holds a
 * named right on a typed resource. Setters compile the configured patterns into MessageFormat
 * objects, init opens and probes the connection, and the synchronized authenticate and authorize
 * entry points then share one DirContext field, which open reuses and close resets. A user is
 * found by DN patterns or by a search filter, checked either by comparing a password attribute or
 * by binding as the user, and given roles from the entry itself, a common role and role searches
 * that can follow nested groups. Authorization walks the resource name from most specific to "*",
 * checking each role's deny and allow rules and then the resource defaults. Users and resources
 * are kept in static LRU caches with a time limit, shared by every instance and cleared by the
 * constructor and finish.
 */
package com.welbenex.ecc;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.InvalidSearchControlsException;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * A single instance holds the shared directory context, so its public authenticate and authorize
 * methods synchronize on the instance. The two static caches are guarded by synchronizing on the
 * maps themselves, because they are shared across instances.
 */
public class RACLookup {

    /**
     * Static and reassigned by every constructor; the nested resource class logs through it as
     * well, so an instance must be constructed before mergeResource can run.
     */
    public static Logger LOGGER;

	private String authentication = null;

    private String connectionName = null;

	private String connectionPassword = null;

	private String connectionURL = null;

    private DirContext context = null;

    /**
     * Placed under INITIAL_CONTEXT_FACTORY in every connection environment; the default names the
     * JDK's LDAP provider.
     */
    private String contextFactory = "com.sun.jndi.ldap.LdapCtxFactory";

	private String protocol = null;

	/**
	 * Search base for the user search filter, and also the base that getDistinguishedName prepends
	 * when a user search result carries a relative name.
	 */
	private String userBase = "";

	private String userSearch = null;

    private boolean userSearchAsUser = false;

	/**
	 * Compiled by setUserSearch; getUserBySearch fills argument {0} with the RFC 2254-escaped user
	 * name. While it is null, search-based lookup returns no user.
	 */
	private MessageFormat userSearchFormat = null;

	private boolean userSubtree = false;

	/**
	 * Name of the directory attribute holding the stored password, not a password itself. When it
	 * is null, checkCredentials binds as the user instead of comparing, and getUser keeps the
	 * caller's password in the user object.
	 */
	private String userPassword = null;

	private String userRoleAttribute = null;

	/**
	 * Parallel to userPatternFormatArray: entry i is the text that format i was compiled from, and
	 * its being non-null is what makes authenticate try the patterns instead of a search.
	 */
	private String[] userPatternArray = null;

	private String userPattern = null;

	private MessageFormat userPatternFormatArray[] = null;

	/**
	 * Extra attribute requested when a user entry is read and returned by every role search
	 * alongside roleName.
	 */
	private String opidAttribute = "o";

	private String resourceName = "";

	private String resourceBase = "";

    /**
     * Filled by getResource with {0} = resource name, {1} = resource type name, and {2} onward =
     * the components of the user's DN when a user DN is known.
     */
    private MessageFormat resourceBaseFormat = null;

	private String resourceMemberAttribute = null;

	private String resourceRuleAttribute = null;

    private boolean resourceSearchAsUser = false;

	/**
	 * The integer resource type used throughout is an index into this array, so reordering it
	 * changes the meaning of cached keys and callers' type numbers. cacheResourceGroups also tests
	 * group member DNs for these names as plain substrings.
	 */
	private String[] resourceTypes = { "datasets", "jobclasses", "outputclasses", "transactions", "programs" };

	private String resourceGroupBase =  "";

    /**
     * Checked only for null in cacheResourceGroups; the searches there use the raw
     * resourceGroupBase string as their base.
     */
    private MessageFormat resourceGroupBaseFormat = null;

	private String resourceGroupName = null;

	private String resourceGroupMemberAttribute = null;

	private String resourceGroupRuleAttribute = null;

	private String roleBase = "";

	/**
	 * Filled in getRoles with the user DN's components, in the order the context's name parser
	 * gives them, to form the base of the direct role search.
	 */
	private MessageFormat roleBaseFormat = null;

	/**
	 * Role search filter set by setRoleSearch; getRoles fills {0} with the escaped user DN, {1}
	 * with the escaped user name and {2} with the user's role id, and nested rounds reuse it with
	 * a role's DN and identity.
	 */
	private MessageFormat roleFormat = null;

	/**
	 * Attribute on the user entry whose values are taken directly as role names.
	 */
	private String userRoleName = null;

	/**
	 * Attribute read from each role entry to give the role's identity. getResource also uses it as
	 * the key that names the group inside member ACL values.
	 */
	private String roleName = null;

	private String roleSearch = null;

	private boolean roleSubtree = false;

	private boolean roleNested = false;

    private boolean roleSearchAsUser = false;

	private String alternateURL = null;

    /**
     * 0 selects connectionURL and any positive value selects alternateURL in
     * getDirectoryContextEnvironment; open sets it to 1 only for its single fallback attempt and
     * resets it to 0.
     */
    private int connectionAttempt = 0;

	/**
	 * Appended to the role list built by getRoles for every user that has a DN and name.
	 */
	private String commonRole = null;

	/**
	 * Sent as the JNDI LDAP connect-timeout property, a millisecond count kept as a string.
	 */
	private String connectionTimeout = "5000"; // 5 seconds

	/**
	 * Count limit for the user search only; as JNDI defines it, 0 leaves the count unlimited, and
	 * the same holds for timeLimit below.
	 */
	private long sizeLimit = 0;

	private int timeLimit = 0;

	private boolean debug = false;

    /**
     * Lifetime of cached users and non-permanent resources, and also the minimum interval between
     * bulk purges of null cache entries. A value of 0 or less makes isExpired report every entry
     * as expired.
     */
    private int cacheTime = 480; // minutes

    /**
     * Once a cache holds this many entries, each insertion first evicts the single least recently
     * used entry; 0 or less turns eviction off.
     */
    private int cacheSize = 5000; // entries

    /**
     * Number of member values requested per ranged read in getGroupMembers, so range k covers
     * values k*1000 through k*1000+999.
     */
    private final static int groupMembersRangeSize = 1000;

    /**
     * Used by parseGroupMemberDN to split a member DN into "key=value" pieces and then each piece
     * into its key and value.
     */
    private static final Pattern commaSplitPtr = Pattern.compile(",");
    private static final Pattern equalSignSplitPtr = Pattern.compile("=");

	/**
	 * Keyed by the upper-cased user name, so lookups ignore case. A null value is stored when a
	 * fresh authentication fails after an earlier successful one; recallUser treats such entries
	 * as misses and purges them in bulk.
	 */
	private static HashMap<String, AuthenticatedUser> cachedUsers = new HashMap<String, AuthenticatedUser>();

	/**
	 * Keyed by upper-cased resource name, a colon and the type index, e.g. "PAY.DATA:0". A null
	 * value records that the directory has no entry for that resource, and recallResource turns it
	 * into NotFoundResource.
	 */
	private static HashMap<String, AuthorizedResource> cachedResources = new HashMap<String, AuthorizedResource>();

	/**
	 * Time of the last bulk purge of null user entries; recallUser purges again only after
	 * cacheTime minutes have passed since it.
	 */
	private static Date GlobalUserExpiredDate = new Date();

	private static Date GlobalResourceExpiredDate = new Date();

	/**
	 * Sentinel that recallResource returns for a cached null entry. authorize compares against it
	 * by identity, so it must never be placed in the cache itself.
	 */
	private static final AuthorizedResource NotFoundResource = new AuthorizedResource(0,null,null,null,null,null,null);

    /**
     * Each construction clears the static caches, which also wipes entries cached by any other
     * live instance.
     */
    public RACLookup() {
        LOGGER = Logger.getLogger("RAC");
        cachedUsers.clear();
        cachedResources.clear();
    }

    public String getAuthentication() {
        return authentication;
    }

    public void setAuthentication(String authentication) {
        this.authentication = authentication;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    public String getConnectionPassword() {
        return connectionPassword;
    }

    public void setConnectionPassword(String connectionPassword) {
        this.connectionPassword = connectionPassword;
    }

    public String getConnectionURL() {
        return connectionURL;
    }

    public void setConnectionURL(String connectionURL) {
        this.connectionURL = connectionURL;
    }

    public String getContextFactory() {
        return contextFactory;
    }

    public void setContextFactory(String contextFactory) {
        this.contextFactory = contextFactory;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getUserBase() {
        return userBase;
    }

    public void setUserBase(String userBase) {
        this.userBase = userBase;
    }

    public String getUserSearch() {
        return userSearch;
    }

    public void setUserSearch(String userSearch) {
        this.userSearch = userSearch;
        // A null filter clears the compiled format, leaving user lookup to the DN patterns.
        if (userSearch == null) {
            userSearchFormat = null;
        } else {
            userSearchFormat = new MessageFormat(userSearch);
        }
    }

    public boolean isUserSearchAsUser() {
        return userSearchAsUser;
    }

    public void setUserSearchAsUser(boolean userSearchAsUser) {
        this.userSearchAsUser = userSearchAsUser;
    }

    public boolean isUserSubtree() {
        return userSubtree;
    }

    public void setUserSubtree(boolean userSubtree) {
        this.userSubtree = userSubtree;
    }

    public String getUserRoleName() {
        return userRoleName;
    }

    public void setUserRoleName(String userRoleName) {
        this.userRoleName = userRoleName;
    }

    public String getResourceName() { return resourceName; }

    public void setResourceName(String resourceName) { this.resourceName = resourceName; }

    public String getResourceBase() {
        return resourceBase;
    }

    public void setResourceBase(String resourceBase) {
        this.resourceBase = resourceBase;
        // The compiled format is what getResource uses; a null base makes getResource return null
        // for every resource.
        if (resourceBase == null) {
            resourceBaseFormat = null;
        } else {
            resourceBaseFormat = new MessageFormat(resourceBase);
        }
    }

    public String getResourceMemberAttribute() {
        return resourceMemberAttribute;
    }

    public void setResourceMemberAttribute(String resourceMemberAttribute) {
        this.resourceMemberAttribute = resourceMemberAttribute;
    }

    public String getResourceRuleAttribute() { return resourceRuleAttribute; }

    public void setResourceRuleAttribute(String resourceRuleAttribute) { this.resourceRuleAttribute = resourceRuleAttribute; }

	public boolean isResourceSearchAsUser() {
		return resourceSearchAsUser;
	}

	public void setResourceSearchAsUser(boolean resourceSearchAsUser) {
		this.resourceSearchAsUser = resourceSearchAsUser;
	}

    public String[] getResourceTypes() { return resourceTypes; }

    /**
     * The new array is used as given, and resource type numbers passed by callers must index into
     * it.
     */
    public void setResourceTypes(String[] types) {  resourceTypes = types; }

    public String getResourceGroupBase() { return resourceGroupBase; }

    /**
     * Setting a null base also nulls the format, which makes cacheResourceGroups skip resource
     * groups entirely.
     */
    public void setResourceGroupBase(String base) {
        resourceGroupBase = base;
        if (base == null) {
            resourceGroupBaseFormat = null;
        } else {
            resourceGroupBaseFormat = new MessageFormat(base);
        }
    }

    public String getResourceGroupName() { return resourceGroupName; }

    public void setResourceGroupName(String name) { resourceGroupName = name; }

    public String getResourceGroupMemberAttribute() { return resourceGroupMemberAttribute; }

    public void setResourceGroupMemberAttribute(String attr) { resourceGroupMemberAttribute = attr; }

    public String getResourceGroupRuleAttribute() { return resourceGroupRuleAttribute; }

    public void setResourceGroupRuleAttribute(String attr) { resourceGroupRuleAttribute = attr; }

    public String getRoleBase() { return roleBase; }

    /**
     * With a null base the direct role search runs from the empty name, i.e. the context's own
     * root.
     */
    public void setRoleBase(String base) {
        roleBase = base;
        if (base == null) {
            roleBaseFormat = null;
        } else {
            roleBaseFormat = new MessageFormat(base);
        }
    }

    public String getRoleName() { return roleName; }

    public void setRoleName(String name) { roleName = name; }

    public String getRoleSearch() { return roleSearch; }

    /**
     * Both the filter text and its compiled format are needed: getRoles runs role searches only
     * while roleFormat and roleName are both non-null.
     */
    public void setRoleSearch(String roleSearch) {
        this.roleSearch = roleSearch;
        if (roleSearch == null) {
            roleFormat = null;
        } else {
            roleFormat = new MessageFormat(roleSearch);
        }
    }

    public boolean isRoleSearchAsUser() {
        return roleSearchAsUser;
    }

    public void setRoleSearchAsUser(boolean roleSearchAsUser) {
        this.roleSearchAsUser = roleSearchAsUser;
    }

    public boolean isRoleSubtree() {
        return roleSubtree;
    }

    public void setRoleSubtree(boolean roleSubtree) {
        this.roleSubtree = roleSubtree;
    }

    public boolean isRoleNested() {
        return roleNested;
    }

    public void setRoleNested(boolean roleNested) {
        this.roleNested = roleNested;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getUserRoleAttribute() {
        return userRoleAttribute;
    }

    public void setUserRoleAttribute(String roleAttribute) {
        this.userRoleAttribute = roleAttribute;
    }

    public String getUserPattern() {
        return userPattern;
    }

    /**
     * The pattern string may hold several parenthesized DN templates; each becomes its own
     * MessageFormat, tried in order by authenticate with {0} set to the raw user name.
     */
    public void setUserPattern(String userPattern) {
        this.userPattern = userPattern;
		if (userPattern == null) {
			userPatternArray = null;
		} else {
			userPatternArray = parseUserPatternString(userPattern);
			int len = userPatternArray.length;
			userPatternFormatArray = new MessageFormat[len];
			for (int i=0; i < len; i++) {
				userPatternFormatArray[i] = new MessageFormat(userPatternArray[i]);
			}
		}
    }

    public void setOpidAttribute(String opid) {
        opidAttribute = opid;
    }

    public String getOpidAttribute(){
        return opidAttribute;
    }

    public String getAlternateURL() {
        return alternateURL;
    }

    public void setAlternateURL(String alternateURL) {
        this.alternateURL = alternateURL;
    }

    public String getCommonRole() {
        return commonRole;
    }

    public void setCommonRole(String role) {
        this.commonRole = role;
    }

    public String getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(String connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public long getSizeLimit() {
        return sizeLimit;
    }

    public void setSizeLimit(long sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    public int getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public int getCacheTime() { return cacheTime; }

    public void setCacheTime(int time) { cacheTime = time; }

    public int getCacheSize() { return cacheSize; }

    public void setCacheSize(int size) { cacheSize = size; }

    /**
     * open is tried twice and open itself falls back to the alternate URL, so up to four
     * connection attempts are made. The connection is then probed by authenticating a fixed test
     * name; the result is ignored and only an exception marks the context unusable.
     */
    public boolean init() {
        try {
            context = open();
        } catch (NamingException e) {
        }
        if (context == null) {
            try {
                context = open();
            } catch (NamingException e) {
            }
        }
        if (context != null) {
            try {
                if (debug) LOGGER.log(Level.FINEST, "HCI835D", "Test LDAP connection with phony user 'HCIEBP'");
                authenticate(context, "HCIEBP", "test LDAP communication");
            } catch (CommunicationException eCommunication) {
                context = null;
            } catch (NamingException eNaming) {
                context = null;
            }
        }
        return context != null;
    }

    /**
     * Closing through close also nulls the shared context, so the next open builds a fresh
     * connection.
     */
    public void finish() {
        if (context != null) {
            close(context);
            context = null;
        }
        cachedUsers.clear();
        cachedResources.clear();
    }

    /**
     * Eviction removes all null entries in one pass plus, at most, the single live entry with the
     * smallest lru stamp. For example with cacheSize 2 and entries A (lru 5) and B (lru 3), adding
     * C removes B. The size check happens before the lock is taken.
     */
    private void rememberUser(String userName, AuthenticatedUser user) {
        String nameUC = userName.toUpperCase();
        if (cacheSize > 0 && cachedUsers.size() >= cacheSize) {
            // cull the cache so we have room to add the user
            synchronized(cachedUsers) {
                // Starting from a large ceiling lets the first stamped entry become the first
                // candidate; the loop keeps whichever entry has the smallest stamp.
                long minlru = 2000000000L;
                String lruName = null;
                // rebuild the cache without the least recently used entry
                for (Iterator<Map.Entry<String, AuthenticatedUser>> iter = cachedUsers.entrySet().iterator();
                     iter.hasNext() ;)
                {
                    Map.Entry<String, AuthenticatedUser> entry = iter.next();
                    AuthenticatedUser u = entry.getValue();
                    if (u == null) {
                        iter.remove();
                    } else {
                        if (u.getLastUsed() < minlru) {
                            minlru = u.getLastUsed();
                            lruName = entry.getKey();
                        }
                    }
                }
                if (lruName != null) {
                    cachedUsers.remove(lruName);
                }
            }
        }
        // Stamping the user just before insertion makes it the most recently used entry; a null
        // user is stored as is.
        synchronized(cachedUsers) {
            if (user != null) user.hasBeenUsed();
            cachedUsers.put(nameUC, user);
        }
    }

    /**
     * Returns the live cached user or null. authenticate passes testExpiration true so stale users
     * are dropped and looked up again, while authorize and attribute pass false and keep using an
     * expired user.
     */
    private AuthenticatedUser recallUser(String userName, boolean testExpiration) {
        String nameUC = userName.toUpperCase();
        AuthenticatedUser user = null;
        synchronized(cachedUsers) {
            if (cachedUsers.containsKey(nameUC)) {
                user = cachedUsers.get(nameUC);
                if (user != null) {
                    // Expired entries are removed here so the caller's fresh result replaces them;
                    // live ones get a new lru stamp.
                    if (testExpiration && user.isExpired(cacheTime)) {
                        cachedUsers.remove(nameUC);
                        user = null;
                    } else {
                        user.hasBeenUsed();
                    }
                } else {
                    // A hit on a null entry is a miss for the caller, and at most once per
                    // cacheTime minutes it also triggers a purge of every null entry in the cache.
                    if (isExpired(cacheTime, GlobalUserExpiredDate)) {
                        for (Iterator<Map.Entry<String, AuthenticatedUser>> iter = cachedUsers.entrySet().iterator();
                             iter.hasNext() ;)
                        {
                            Map.Entry<String, AuthenticatedUser> entry = iter.next();
                            AuthenticatedUser u = entry.getValue();
                            if (u == null) {
                                iter.remove();
                            }
                        }
                        GlobalUserExpiredDate = new Date();
                    }
                }
            }
        }
        return user;
    }

    /**
     * A cached user with the same password is answered from the cache: the cached user if
     * authenticated, otherwise null, which also caches a repeated failure. Any other case consults
     * the directory, caches the outcome and returns the user only when it has a DN.
     */
    public synchronized AuthenticatedUser authenticate(String userName, String userPassword) {
        DirContext ctx = null;
        AuthenticatedUser previous = recallUser(userName, true);
        // Comparing against previous.password means a different password always reaches the
        // directory, even for a user cached as authenticated.
        if (previous == null || !userPassword.equals(previous.password)) {
            try {
                ctx = open();
                AuthenticatedUser auth = null;
                // Each of these three failures closes the shared context, reopens it and retries
                // once; a NamingException on the retry reaches the outer catch and the method
                // returns null.
                try {
                    auth = authenticate(ctx, userName, userPassword);
                } catch (NullPointerException eNullPointer) {
                    LOGGER.log(Level.SEVERE, "HCI838E","Retrying LDAP connection");
                    if (ctx != null) close(ctx);
                    ctx = open();
                    auth = authenticate(ctx, userName, userPassword);
                } catch (CommunicationException  eCommunication) {
                    LOGGER.log(Level.SEVERE, "HCI838E", "RAC Exception" + eCommunication);
                    if (ctx != null) close(ctx);
                    ctx = open();
                    auth = authenticate(ctx, userName, userPassword);
                } catch (ServiceUnavailableException eServiceUnavail) {
                    LOGGER.log(Level.SEVERE, "HCI838E", "RAC Exception:" + eServiceUnavail);
                    if (ctx != null) close(ctx);
                    ctx = open();
                    auth = authenticate(ctx, userName, userPassword);
                }
                release(ctx);
                // When no earlier success is cached, a failure is recorded as a user with no DN
                // holding the tried password, so repeating the same password is rejected from the
                // cache. After an earlier success, a failure stores a null entry instead.
                if (auth == null && ( previous == null || !previous.isAuthenticated())) {
                    auth = new AuthenticatedUser(userName, null, userPassword, null, null, null);
                }
                rememberUser(userName, auth);
                // Only a user with a DN counts as authenticated; the unauthenticated record
                // created above is cached but not returned.
                if (auth == null || !auth.isAuthenticated()) {
                    return null;
                }
                return auth;
            } catch (NamingException eNaming) {
                LOGGER.log(Level.SEVERE, "HCI838E", "RAC Exception:" + eNaming);
                if (ctx != null) close(ctx);
                if (debug) LOGGER.log(Level.SEVERE, "HCI835D", "Returning null user.");
                return null;
            }
        } else if (previous.isAuthenticated()) {
            return previous;
        }
        return null;
    }

    /**
     * Resolves the user from the cache, or from a directory search without a password, and
     * evaluates the right against the resource hierarchy with the same close, reopen and
     * retry-once handling as authenticate. Returns the matching resource when allowed, or null
     * when denied, unmatched or on a directory failure.
     */
    public synchronized AuthorizedResource authorize(String userName, List<String> userGroups, int resourceType, String resourceName, String rule) {
        // Expiry is not tested here, so an expired cached user keeps its roles for authorization.
        AuthenticatedUser user = recallUser(userName, false);
		try {
			context = open();
			// getUser with a null password can only search; DN patterns are not tried because the
			// pattern index is -1.
			if (user == null) {
				user = getUser(context, userName, null);
                // A user absent from the directory is still authorized, with the caller-supplied
                // groups as roles and no DN; that placeholder is cached under the user's name.
                if (user == null) {
                    user = new AuthenticatedUser(userName, null, null, userGroups, null, null);
                }
                rememberUser(userName, user);
			}
            AuthorizedResource auth = null;
            try {
                auth = authorize(context, user, resourceType, resourceName, rule);
            } catch (NullPointerException eNullPointer) {
                LOGGER.log(Level.SEVERE, "HCI838E","Retrying LDAP connection");
                if (context != null) close(context);
                context = open();
                auth = authorize(context, user, resourceType, resourceName, rule);
            } catch (CommunicationException  eCommunication) {
                LOGGER.log(Level.SEVERE, "HCI838E", "RAC Exception" + eCommunication);
                if (context != null) close(context);
                context = open();
                auth = authorize(context, user, resourceType, resourceName, rule);
            } catch (ServiceUnavailableException eServiceUnavail) {
                LOGGER.log(Level.SEVERE, "HCI838E", "RAC Exception:" + eServiceUnavail);
                if (context != null) close(context);
                context = open();
                auth = authorize(context, user, resourceType, resourceName, rule);
            }
            release(context);
			return auth;
		} catch (NamingException  eNaming) {
			if (context != null)  close(context);
            if (debug) LOGGER.log(Level.FINEST, "HCI835D", "Resource not found in directory.");
			return  null;
		}
	}

    /**
     * Reads the cache without locking and without checking expiry; returns the live role list of
     * the cached user, or null when the user is absent or cached as null.
     */
    public List<String> getRolesForUser (String userName) {
        AuthenticatedUser authenticatedUser =  cachedUsers.get(userName.toUpperCase());
        if (authenticatedUser != null) {
            return authenticatedUser.getRoles();
        } else {
            return null;
        }
    }

	public synchronized AuthenticatedUser authenticate(DirContext ctx, String userName, String userPassword)
			throws NamingException {

		/*
		 * Authenticate the specified username if we can
		*/

		if (userName == null || userName.isEmpty() || userPassword == null || userPassword.isEmpty()) {
            // An empty or null password is rejected here before any directory access, so an
            // unauthenticated bind with an empty password is never attempted.
            if (debug) LOGGER.log(Level.FINEST, "HCI835D", "username null or empty: returning null principal.");
			return null;
		}
		// DN patterns take priority over the search filter whenever they are configured.
		if (userPatternArray != null) {
			for (int i=0; i < userPatternFormatArray.length; i++) {
				// The first pattern that yields an entry decides the outcome: a wrong password on
				// it returns null without trying later patterns.
				AuthenticatedUser user = getUser(ctx, userName, userPassword, i);
				if (user != null) {
					try {
						// Check the user's credentials
						if (! checkCredentials(ctx, user, userPassword)) {
							return null;
						}
                        // getRoles is called for its side effect of merging roles into the user
                        // object; the returned list is only used for logging.
                        List<String> roles = getRoles(ctx, user);
                        if (roles == null || roles.isEmpty()) {
                            if (debug) LOGGER.log(Level.FINEST, "HCI835D", "No roles for this user");
                        }  else {
                            if (debug) {
                                String found = "";
                                for (String r : roles) {
                                    found += " " + r;
                                }
                                LOGGER.log(Level.FINEST, "HCI835D", "Found roles:" + found);
                            }
                        }
						// Return the validated user
						return user;
					} catch (InvalidNameException e) {
						LOGGER.log(Level.WARNING, "HCI837W", "RAC Exception: " + e);
						return null;
					}
				}
			}
		} else {
			// In the search path getUserBySearch has already gathered roles, so the call below
			// repeats the role search; mergeRoles skips roles already present.
			AuthenticatedUser user = getUser(ctx, userName, userPassword);
			if (user == null) {
				return null;
			}
			// Check the user's credentials
			if (! checkCredentials(ctx, user, userPassword)) {
				return null;
			}
            List<String> roles = getRoles(ctx, user);
            if (roles == null || roles.isEmpty()) {
                if (debug) LOGGER.log(Level.FINEST, "HCI835D", "No roles for this user");
            }  else {
                if (debug) {
                    String found = "";
                    for (String r : roles) {
                        found += " " + r;
                    }
                    LOGGER.log(Level.FINEST, "HCI835D", "Found roles:" + found);
                }
            }
			// Return the validated user
			return user;
		}

		return null;
	}

	/**
	 * Return a AuthenticatedUser containing the directory
	 * attributes and password for the specified user.
	 */
	private AuthenticatedUser getUser(DirContext ctx, String userName, String userPassword)
			throws NamingException {
	    return getUser(ctx, userName, userPassword, -1);
	}
    /**
     * Requests only the configured password, role, role id and opid attributes. A non-negative
     * index reads the DN built from that pattern; otherwise the user is searched for, bound as the
     * user during the search when configured and a password is given.
     */
    private AuthenticatedUser getUser(DirContext ctx, String userName, String userPassword, int userPatternIndex)
            throws NamingException {
        AuthenticatedUser user = null;
        ArrayList<String> list = new ArrayList<String>();
        if (this.userPassword != null) list.add(this.userPassword);
        if (userRoleName != null) list.add(userRoleName);
        if (userRoleAttribute != null) list.add(userRoleAttribute);
        if (opidAttribute != null) list.add(opidAttribute);
        String[] attrIds = new String[list.size()];
        list.toArray(attrIds);
        // A negative index selects search even when patterns exist, which is how authorize looks
        // users up.
        if (userPatternFormatArray != null && userPatternIndex >= 0) {
        	user = getUserByPattern(ctx, userName, userPassword, attrIds, userPatternIndex);
            if (debug) LOGGER.log(Level.FINEST, "HCI835D", "Found user by pattern [" + user + "]");
        }
        else {
        	// The finally block restores the connection identity even when the search throws, so
        	// the shared context does not stay bound as this user.
        	boolean userCredentialsAdded = isUserSearchAsUser() && userPassword != null;
            try {
                if (userCredentialsAdded) {
                    userCredentialsAdd(ctx, userName, userPassword);
                }
                user = getUserBySearch(ctx, userName, attrIds);
            } finally {
                if (userCredentialsAdded) {
                    userCredentialsRemove(ctx);
                }
            }
            if (debug) {
            	if (user == null)
                    LOGGER.log(Level.FINEST, "HCI835D", "Could not find user by search [" + userName + "], set rac.usersearch property if authorizing resources before authenticating users.");
                else
            	    LOGGER.log(Level.FINEST, "HCI835D", "Found user by search [" + user + "]");
            }
        }
        // In bind mode no password attribute was read, so the supplied password is carried into a
        // new user object; later role and resource reads "as user" need it to bind.
        if (this.userPassword == null && userPassword != null && user != null) {
            user = new AuthenticatedUser(user.getUserName(), user.getDN(), userPassword, user.getRoles(), user.getUserRoleId(), user.getAttributes());
        }
        return user;
    }

	/**
	 * Reads the entry at the given DN directly rather than searching. A missing entry gives null;
	 * roles come only from the userRoleName attribute here, so role searches are left to the
	 * caller.
	 */
	private AuthenticatedUser getUserByPattern(DirContext ctx, String userName, String[] attrIds,
			String userDN) throws NamingException {
        AuthenticatedUser user = null;

		/*
		 * Retrieve values of the specified user entry
		 */

        Attributes attrs = null;
		try {
			// With no attribute ids every attribute of the entry is requested.
			if (attrIds == null || attrIds.length == 0) {
				attrs = ctx.getAttributes(userDN);
			} else {
				attrs = ctx.getAttributes(userDN, attrIds);
			}
		} catch (NameNotFoundException eNameNotFound) {
			// Known to be a NamingException subclass
            return null;
		}
		if (attrs == null) return null;
        String password = null;
		if (userPassword != null) {
			password = getAttributeValue(userPassword, attrs);
		}
        String userRoleId = null;
        if (userRoleAttribute != null) {
        	userRoleId = getAttributeValue(userRoleAttribute, attrs);
        }
        ArrayList<String> roles = null;
        if (userRoleName != null) {
            // All values of the role-name attribute are appended, so a multi-valued attribute
            // yields one role per value.
            roles = addAttributeValues(userRoleName, attrs, roles);
        }
		user = new AuthenticatedUser(userName, userDN, password, roles, userRoleId, attrs);
        return user;
	}


	/**
	 * Builds the DN from pattern userPatternIndex and reads it with the connection identity first.
	 * On any other NamingException, such as missing read rights, it retries once bound as that DN
	 * with the supplied password, restoring the connection identity afterwards.
	 */
	private AuthenticatedUser getUserByPattern(DirContext ctx, String userName, String userPassword,
			String[] attrIds, int userPatternIndex) throws NamingException {
        AuthenticatedUser user = null;
        if (userName != null && userPatternFormatArray[userPatternIndex] != null) {
        	// The user name is inserted as given, e.g. pattern "uid={0},ou=people" and name "ann"
        	// give "uid=ann,ou=people".
        	String userDN = userPatternFormatArray[userPatternIndex].format(new String[] {userName} );
        	try {
        	    user = getUserByPattern(ctx, userName, attrIds, userDN);
        	}
            catch (NameNotFoundException eNameNotFound) {
            	// Known to be a NamingException subclass
                return null;
            }
            catch (NamingException eNaming) {
                try {
                    userCredentialsAdd(ctx, userDN, userPassword);
                    user = getUserByPattern(ctx, userName, attrIds, userDN);
                } finally {
                    userCredentialsRemove(ctx);
                }
            }
        }
		return user;
	}

    /**
     * Runs the user filter from userBase and accepts exactly one match. No match, a partial result
     * before the first match, or a second match all return null.
     */
    private AuthenticatedUser getUserBySearch(DirContext ctx, String userName, String[] attrIds)
            throws NamingException {
        // Form the search filter from the user name
        if (userName == null || userSearchFormat == null) return null;
        // Escaping keeps filter metacharacters in the name from changing the filter, e.g. "a*"
        // becomes "a\2a" and no longer acts as a wildcard.
        String filter = userSearchFormat.format(new String[]{doRFC2254Encoding(userName)});
        SearchControls constraints = new SearchControls();
        if (userSubtree)
            constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
        else
            constraints.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        // Only the user search applies the configured size and time limits; role and resource
        // searches do not.
        constraints.setCountLimit(sizeLimit);
        constraints.setTimeLimit(timeLimit);
        if (attrIds == null) attrIds = new String[0];
        constraints.setReturningAttributes(attrIds);
        NamingEnumeration<SearchResult> results = null;
        try {
            results = ctx.search(userBase, filter, constraints);
        } catch (InvalidSearchFilterException eFilter) {
            if (debug)  LOGGER.log(Level.FINEST, "HCI835D", "Exception:  rac.usersearch [" + userSearch + "] incorrectly specified");
            throw eFilter;
        } catch (InvalidSearchControlsException eControl) {
            if (debug)  LOGGER.log(Level.FINEST, "HCI835D", "Exception:  rac.sizelimit  [" + sizeLimit +  "] or rac.timelimit [ " + timeLimit + "] not valid");
            throw eControl;
        } catch (NamingException eNaming) {
            if (debug)  LOGGER.log(Level.FINEST, "HCI835D", "Exception:  " +  eNaming);
            throw eNaming;
        }
        try {
            // There should be at most one search result
            if (results == null || !results.hasMore()) return null;
        } catch (PartialResultException eSearchPart) {
            return null;
        }
        // A PartialResultException on the second hasMore is ignored, so the first entry is used.
        SearchResult result = results.next();

        // shouldn't be two or more
        try {
            if (results.hasMore()) {
                if (debug)  LOGGER.log(Level.INFO, "HCI836I", "username " + userName + " has multiple entries");
                return null;
            }
        } catch (PartialResultException eSearchPart) {
            // no-op
        }
        // Relative result names are resolved against userBase to get the full DN used for binding
        // and role searches.
        String userDN = getDistinguishedName(ctx, userBase, result);
        if (debug)  LOGGER.log(Level.FINEST, "HCI835D", "  entry found for " + userName + " with dn " + userDN);

        Attributes attrs = result.getAttributes();
        if (attrs == null) return null;

        String password = null;
        if (userPassword != null) {
            password = getAttributeValue(userPassword, attrs);
        }
        String userRoleId = null;
        if (userRoleAttribute != null) {
            userRoleId = getAttributeValue(userRoleAttribute, attrs);
        }
        ArrayList<String> roles = null;
        if (userRoleName != null) {
            roles = addAttributeValues(userRoleName, attrs, roles);
        }
        // The user is built from the search result's attributes and then has its roles expanded
        // through getRoles before it is returned.
        AuthenticatedUser user =  new AuthenticatedUser(userName, userDN, password, roles, userRoleId, attrs);

        // find any groups for the user and add to the roles
        getRoles(ctx,  user);

        return user;
    }


	/**
	 * Check the password supplied by the user with the password
	 * retrieved from the directory.
	 */
	private boolean checkCredentials(DirContext ctx, AuthenticatedUser user, String password) throws NamingException {
        // The choice depends on the configured password attribute field, not on the password
        // argument.
        boolean validated = false;
		if (userPassword == null) {
			validated =  bindAsUser(ctx, user, password);
		} else {
			validated = compareCredentials(ctx, user,  password);
		}
        if (debug) {
            if (validated)
                LOGGER.log(Level.FINEST, "HCI835D", "RAC authenticateSuccess: " + user.getUserName());
            else
                LOGGER.log(Level.FINEST, "HCI835D", "RAC authenticateFailure: " + user.getUserName());
        }
        return validated;
    }

	/**
	 * Compare credentials with the password retrieved from the directory
	 */
	private boolean compareCredentials(DirContext ctx, AuthenticatedUser user, String credentials)
			throws NamingException {

        if (debug)  LOGGER.log(Level.FINEST, "HCI835D", "  validating credentials");
		// A user whose entry lacks the password attribute has a null stored password and therefore
		// fails.
		if (user == null || credentials == null) return false;
		// Plain string equality against the stored value, so any hashed form in the directory must
		// match the supplied text exactly.
		return (credentials.equals(user.getPassword()));
	}

	/**
	 * Check credentials by binding to the directory as the user, using
	 * the user's password.
	 */
	private boolean bindAsUser(DirContext ctx, AuthenticatedUser user,
			String credentials) throws NamingException {

		// Without a DN there is nothing to bind as; placeholder users built by authorize have
		// none.
		if (credentials == null || user == null) return false;
		String dn = user.getDN();
		if (dn == null) return false;

        if (debug)  LOGGER.log(Level.FINEST, "HCI835D", "  validating credentials by binding as the user");

		// Set up security environment to bind as the user
		userCredentialsAdd(ctx, dn, credentials);

		// Elicit an exception from an operation that requires the bind
        boolean validated = false;
		try {
            if (debug)  LOGGER.log(Level.FINEST, "HCI835D", "  binding as " + dn );
            // Reading the root attributes forces the provider to bind with the new principal,
            // which is where a wrong password raises AuthenticationException.
            ctx.getAttributes("", null);
            validated =  true;
		} catch (AuthenticationException eException) {
            if (debug)  LOGGER.log(Level.FINEST, "HCI835D", "  bind attempt failed" );
		}

		// Restore the original security environment
		userCredentialsRemove(ctx);

		return validated;
	}

	/**
	 * Switch the security environment to the given principal and credentials.
	 */
	private void userCredentialsAdd(DirContext ctx, String dn, String credentials) throws NamingException {
		// The change applies to the shared context, so every caller must pair it with
		// userCredentialsRemove.
		ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, dn);
		ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, credentials);
	}

	/**
	 * Restore the configured connection principal and credentials.
	 */
	private void userCredentialsRemove(DirContext ctx) throws NamingException {
		// Restores the configured bind identity, or removes the identity entirely when none is
		// configured, returning the context to an anonymous bind.
		if (connectionName != null) {
            ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, connectionName);
        } else {
            ctx.removeFromEnvironment(Context.SECURITY_PRINCIPAL);
        }
		if (connectionPassword != null) {
            ctx.addToEnvironment(Context.SECURITY_CREDENTIALS,
                    connectionPassword);
        } else {
            ctx.removeFromEnvironment(Context.SECURITY_CREDENTIALS);
        }
	}

	/**
	 * Return the roles associated with this user
	 */
	private List<String> getRoles(DirContext ctx, AuthenticatedUser user) throws NamingException {
		// Returns the user's role list after merging in direct and, if enabled, nested role
		// identities. Role entries' attributes are merged into the user's attributes along the
		// way.
		if (user == null) return null;
		String userDN = user.getDN();
        String userName = user.getUserName();
        String userRoleId =  user.getUserRoleId();
		// A user without a DN or name, such as an authorize placeholder, gets no roles here.
		if (userDN == null || userName == null) return null;

		if (debug)  LOGGER.log(Level.FINEST, "HCI835D", "  getRoles(" + userDN + ")");

		/*
		 * Start with roles retrieved from the user entry
		 */

		List<String> list = new ArrayList<String>();
        // The starting list holds roles from the user entry plus commonRole, and is returned as is
        // when role searching is not configured; in that case the user object's own roles are left
        // unchanged.
        List<String> roles = user.getRoles();
		if (roles != null) {
            list.addAll(roles);
        }
		if (commonRole != null) {
            list.add(commonRole);
        }
        if (debug)  LOGGER.log(Level.FINEST, "HCI835D", "  Found " + list.size() + " user internal roles");
        if (debug) {
            for(int i = 0; i < list.size(); i++){
                LOGGER.log(Level.FINEST, "HCI835D", "  Found user internal role " + list.get(i));
            }
        }
		if (roleFormat == null || roleName == null) {
            return list;
        }

		/*
		 * Set up to retrieve the uids of all immediate roles
		 * (groups) of which the user is a member
		 */

		String filter = roleFormat.format(new String[] {
				doRFC2254Encoding(userDN), doRFC2254Encoding(userName), userRoleId});

		// The filter just built passes the user's DN and name escaped, but the role id unescaped,
		// as the filter's {0}, {1} and {2}.
		SearchControls controls = new SearchControls();
        if (roleSubtree) {
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        } else {
            controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        }
		// Only the identity and opid attributes come back; these are also the attributes merged
		// into the user.
		controls.setReturningAttributes(new String[] {roleName, opidAttribute});

		// Retrieve the associated uids
		NamingEnumeration<SearchResult> values = null;
        String base = "";

        if (roleBaseFormat != null) {
            NameParser userNameParser = ctx.getNameParser("");
            Name userNameAtoms = userNameParser.parse(userDN);
            String[] userNameParts = new String[userNameAtoms.size()];
            for (int i=0; i < userNameAtoms.size(); i++) {
                userNameParts[i] = userNameAtoms.get(i);
            }
            base = roleBaseFormat.format(userNameParts);
        }
        // Searching as the user binds with the user's stored or supplied password, and the finally
        // block restores the connection identity before results are read.
        boolean searchCredentialsAdded = isRoleSearchAsUser();
        try {
            if (searchCredentialsAdded) {
                userCredentialsAdd(ctx, userDN, user.getPassword());
            }
            values = ctx.search(base, filter, controls);
        } finally {
            if (searchCredentialsAdded) {
                userCredentialsRemove(ctx);
            }
        }

		if (values == null)  return list;

		// Keyed by role DN so that two roles sharing an identity remain distinct and a DN reached
		// twice is processed once.
		Map<String,String> roleDirectory = new HashMap<String,String>();
		while (values.hasMore()) {
			SearchResult result = values.next();
			Attributes rolesList = result.getAttributes();
			// Merging keeps the user's existing attributes and adds only attribute IDs the user
			// does not have yet.
			if (rolesList == null) continue;
			// fold groups attributes into user attributes
			user.mergeAttributes(rolesList);

			// Role DNs are resolved against roleBase, which is also the base for nested searches.
			String roleDN = getDistinguishedName(ctx, roleBase, result);
			String roleIdentity = getAttributeValue(roleName, rolesList);
			if (roleIdentity != null && roleDN != null) {
				roleDirectory.put(roleDN, roleIdentity);
			}
		}
        if (debug) {
            Set<String> keys = roleDirectory.keySet();
            LOGGER.log(Level.FINEST, "HCI835D", "  Found " + keys.size() + " direct roles");
            for (String role : keys) {
                LOGGER.log(Level.FINEST, "HCI835D", "  Found direct role " + role + " -- " + roleDirectory.get(role));
            }
        }

        // Breadth-first expansion: each round searches for roles containing the roles found in the
        // previous round and queues only DNs not seen before. With A in B and B in A, round one
        // finds B from A, round two finds A already known, and the loop ends.
        if (isRoleNested()) {
            Map<String,String> activeRoleDirectory = new HashMap<String, String>(roleDirectory);
            while (!activeRoleDirectory.isEmpty()) {
                Map<String,String> newRoleDirectory = new HashMap<String,String>();
                for (Map.Entry<String,String> role : activeRoleDirectory.entrySet()) {
                    // For nested rounds the role's DN fills {0} and its identity fills both {1}
                    // and {2}, unescaped, in the same filter template used for the user.
                    filter = roleFormat.format(new String[] {
                            role.getKey(),role.getValue(),role.getValue()});
                    if (debug)
                        LOGGER.log(Level.FINEST, "HCI835D", "Perform a nested group search with base " + roleBase + " and filter " + filter);
                    // Nested searches use the raw roleBase and the connection identity, not the
                    // formatted base or the user's bind.
                    values = ctx.search(roleBase, filter, controls);
                    while (values.hasMore()) {
                        SearchResult result = values.next();
                        Attributes rolesList = result.getAttributes();
                        if (rolesList == null) continue;
                        // fold groups attributes into user attributes
                        user.mergeAttributes(rolesList);

                        String roleDN = getDistinguishedName(ctx, roleBase, result);
                        String roleIdentity = getAttributeValue(roleName, rolesList);
                        // if we haven't processed this grouping level before
                        if (roleIdentity != null && roleDN != null && !roleDirectory.keySet().contains(roleDN)) {
                            roleDirectory.put(roleDN, roleIdentity);
                            newRoleDirectory.put(roleDN, roleIdentity);
                            if (debug)
                                LOGGER.log(Level.FINEST, "HCI835D", "  Found nested role " + roleDN + " -- " + roleIdentity);
                        }
                    }
                }
                // The loop ends once a round discovers no new role DN, which also bounds it on
                // cyclic group membership.
                activeRoleDirectory = newRoleDirectory;
            }
        }
        // Role identities, not DNs, become roles; mergeRoles drops duplicates so repeated calls do
        // not grow the list.
        list.addAll(roleDirectory.values());
        user.mergeRoles(list);
        return user.getRoles();
    }

	/**
	 * Retrieve the value of the specified attribute name from the
	 * specified attributes, and return it, or <code>null</code> if there is no value.
	 */
	private String getAttributeValue(String name, Attributes attrs) throws NamingException {
        if (debug)  LOGGER.log(Level.FINEST, "HCI835D", "      retrieving attribute " + name);
		if (name == null || attrs == null) {
			return null;
		}
		// Only the first value of a multi-valued attribute is returned.
		Attribute attr = attrs.get(name);
		if (attr == null) {
			return null;
		}
		Object value = attr.get();
		if (value == null) {
			return null;
		}
		String valueString = null;
		// Binary values are decoded with the platform default charset.
		if (value instanceof byte[]) {
			valueString = new String((byte[])value);
		} else {
			valueString = value.toString();
		}
		return (valueString);
	}

	/**
	 * Retrieve all values of the specified attribute name from the
	 * specified attributes, and return them in an array, or null if there are no values.
	 */
	private String[] getAttributeValues(String name, Attributes attrs) throws NamingException {

        if (debug)  LOGGER.log(Level.FINEST, "HCI835D", "      retrieving attribute " + name);
		if (name == null || attrs == null) {
			return null;
		}

		Attribute attr = attrs.get(name);
		// An attribute with no values is treated the same as a missing one and yields null, not an
		// empty array.
		if (attr == null || attr.size() <= 0) return null;

		String[] values = new String[attr.size()];
        for (int i = 0; i < attr.size(); i++) {
        	Object value = attr.get(i);
            // A null value aborts the whole read with a NamingException naming the entry's
            // attributes.
            if (value == null) {
                throw new NamingException("resource directory entry has null value:" + attrs.toString());
            }
            String valueString = null;
            if (value instanceof byte[]) {
            	valueString = new String((byte[])value);
            } else {
            	valueString = value.toString();
            }
            values[i] = valueString;
        }
		return (values);
	}

	private ArrayList<String> addAttributeValues(String name, Attributes attrs, ArrayList<String> values)
			throws NamingException {
	    if (debug)  LOGGER.log(Level.FINEST, "HCI835D", "  retrieving values for attribute " + name);
		if (name == null || attrs == null) {
			return values;
		}

		// The list is created even when the attribute is missing, so callers receive an empty list
		// rather than null once name and attributes are given.
		if (values == null) values = new ArrayList<String>();
		Attribute attr = attrs.get(name);
		if (attr == null) {
			return values;
		}

        // Values are cast to String, so this is meant for text attributes.
        NamingEnumeration<?> e = attr.getAll();
        while (e.hasMore()) {
            values.add((String)e.next());
        }
		return (values);
	}

	/**
	 * Close our connection to the directory
	 */
	private void close(DirContext db) {
        // Close failures are only logged; the caller carries on as if the context were closed.
        if (db == null) return;
		try {
            if (debug) LOGGER.log(Level.FINEST, "HCI835D", "Closing directory context");
			db.close();
		} catch (NamingException e) {
			LOGGER.log(Level.SEVERE, "HCI838E","RAC close:" + e);
		}
        // The shared field is cleared whichever context was closed, forcing the next open to
        // connect afresh.
        context = null;
	}

	/**
	 * Open and return a directory context for the configured directory.
	 * If the connection is already open, return the connection.
	 */
	private DirContext open() throws NamingException {
        // An open context is reused, so after close the shared field is null and a new connection
        // is made here.
        if (context != null) return  context;

        // Any failure on the primary URL triggers one attempt against alternateURL; if that also
        // fails its NamingException propagates to the caller.
        try {
            context = createDirContext(getDirectoryContextEnvironment());
        } catch (Exception e) {
            // retry once against the alternate URL
            connectionAttempt = 1;
            LOGGER.log(Level.SEVERE, "HCI838E", "RAC Exception: Can't connect to configured LDAP server: " + e);
            context =  createDirContext(getDirectoryContextEnvironment());
        } finally {
            // Reset in finally so the next call starts with the primary URL again.
            connectionAttempt = 0;
        }

        return context;
    }

    private DirContext createDirContext(Hashtable<String,String>  env) throws NamingException {
        return  new InitialDirContext(env);
    }

	/**
	 * Builds a fresh environment for each connection attempt from the current settings, choosing
	 * the provider URL from connectionAttempt.
	 */
	private Hashtable<String,String>  getDirectoryContextEnvironment() {
		Hashtable<String,String> env = new Hashtable<String,String>();
        if (debug) {
            if ((connectionAttempt == 0) && (connectionURL != null))
                LOGGER.log(Level.FINEST, "HCI835D", "Connecting to URL " + connectionURL);
            else if ((connectionAttempt > 0) && (alternateURL != null))
                LOGGER.log(Level.FINEST, "HCI835D", "Connecting to URL " + alternateURL);
            else if (connectionAttempt == 1 && connectionURL != null)
                LOGGER.log(Level.FINEST, "HCI835D", "Failed to connect to " + connectionURL);
            else if (connectionAttempt == 2 && alternateURL != null)
                LOGGER.log(Level.FINEST, "HCI835D", "Failed to connect to " + alternateURL);
            else
                LOGGER.log(Level.FINEST, "HCI835D", "Neither connectionurl nor alternateurl has been configured ");
        }

        env.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);

        if (connectionName != null) {
            env.put(Context.SECURITY_PRINCIPAL, connectionName);
        }

        if (connectionPassword != null) {
            env.put(Context.SECURITY_CREDENTIALS, connectionPassword);
        }

        // With no URL for the current attempt, PROVIDER_URL is left out and the provider's own
        // default applies.
        if ((connectionURL != null) && (connectionAttempt == 0)) {
            env.put(Context.PROVIDER_URL, connectionURL);
        } else if ((alternateURL != null) && (connectionAttempt > 0)) {
            env.put(Context.PROVIDER_URL, alternateURL);
        }

        if (authentication != null) {
            env.put(Context.SECURITY_AUTHENTICATION, authentication);
        }

        if (protocol != null) {
            env.put(Context.SECURITY_PROTOCOL, protocol);
        }

        // Passed under the JDK LDAP provider's connect-timeout key, so it only affects that
        // provider.
        if (connectionTimeout != null) {
            env.put("com.sun.jndi.ldap.connect.timeout",  connectionTimeout);
        }

		return env;
	}

	/**
	 * Release our use of the directory context after a retrieval.
	 */
	private void release(DirContext db) {
        // no-op
	}

	/**
	 * Given a string of the format (pattern1)(pattern2) return an array of [ pattern1, pattern2 ]
	 */
	private String[] parseUserPatternString(String pattern) {
		// Splits a pattern like "(uid={0},ou=a)(cn={0},ou=b)" into ["uid={0},ou=a",
		// "cn={0},ou=b"]; a pattern with no "(" becomes a one-element array holding the whole
		// string.
		if (pattern != null) {
			ArrayList<String> result = new ArrayList<String>();
			int chars = 0;
			int chare = 0;
			chars = pattern.indexOf('(');
			if (chars == -1) {
				return new String[] {pattern};
			}
			for (; chars > -1; chars = pattern.indexOf('(', chare+1)) {
				// Skips an opening "(" followed by "|" or preceded by a backslash, so
				// "(|(uid={0},ou=a)(cn={0},ou=b))" yields the same two templates and the outer
				// wrapper is ignored.
				while (pattern.charAt(chars + 1) == '|' ||
						(chars != 0 && pattern.charAt(chars - 1) == '\\')) {
					chars = pattern.indexOf("(",chars+1);
				}
				chare = pattern.indexOf(")",chars+1);
				// Escaped closing parentheses inside a template are passed over when finding its
				// end.
				while (pattern.charAt(chare - 1) == '\\') {
					chare = pattern.indexOf(")",chare+1);
				}
				// The next search starts just after this closing parenthesis, so the trailing ")"
				// of an "(|...)" wrapper is never treated as a template.
				result.add(pattern.substring(chars+1,chare));
			}
			return result.toArray(new String[0]);
		}
		return null;
	}

	/**
	 * Escape the characters that are special in an LDAP search filter (RFC 2254).
	 */
	private String doRFC2254Encoding(String inString) {
		// Replaces NUL, "(", ")", "*" and backslash with their backslash-hex forms, e.g. "a*b(c)"
		// becomes "a\2ab\28c\29"; other characters pass through unchanged.
		StringBuilder buf = new StringBuilder(inString.length());
		for (int i = 0; i < inString.length(); i++) {
			char c = inString.charAt(i);
			switch (c) {
				case '\0':
					buf.append("\\00");
					break;
				case '(':
					buf.append("\\28");
					break;
				case ')':
					buf.append("\\29");
					break;
				case '*':
					buf.append("\\2a");
					break;
				case '\\':
					buf.append("\\5c");
					break;
				default:
					buf.append(c);
					break;
			}
		}
		return buf.toString();
	}

	/**
	 * Forms a distinguished name for the specified LDAP entry by composing the
	 * configurable base path and the distinguished name of a search resource.
	 *
	 * In some implementations of a JNDI provider the search result
	 * carries a relative name, not the distinguished name.
	 * @throws InvalidNameException 
	 */
	private String getDistinguishedName(DirContext context, String base, SearchResult result) throws NamingException {
		// A relative result name is joined with the context's own name and the given base, using
		// only the first composite component of the result name as the entry.
		if (result.isRelative()) {
            if (debug) LOGGER.log(Level.FINEST, "HCI835D", "  search returned relative name: " + result.getName());
			NameParser parser = context.getNameParser("");
			Name contextName = parser.parse(context.getNameInNamespace());
			Name baseName = parser.parse(base);
			Name entryName = parser.parse(new CompositeName(result.getName()).get(0));
			Name name = contextName.addAll(baseName);
			Name name2 = name.addAll(entryName);
			return name2.toString();
		} else {
			String absoluteName = result.getName();
			if (debug) LOGGER.log(Level.FINEST, "HCI835D", "  search returned absolute name: " + result.getName());
			try {
				NameParser parser = context.getNameParser("");
				URI entryUri = new URI(absoluteName);
				String pathEntry = entryUri.getPath();
		        if (pathEntry.length() < 1) {
		            throw new InvalidNameException("Search returned unparseable absolute name: " + absoluteName);
		        }
		        // An empty path is rejected above because there is no DN to parse; an unparsable
		        // URL becomes InvalidNameException as well.
		        Name name = parser.parse(pathEntry.substring(1));
				return name.toString();
			} catch (URISyntaxException e) {
				throw new InvalidNameException("Search returned unparseable absolute name: " + absoluteName);
			}
		}
	}

    /**
     * Mirrors rememberUser for resources, but eviction is skipped when inserting a permanent
     * resource, so group-loaded resources can push the cache past cacheSize. The eviction pass
     * itself picks the least recently used entry whether or not it is permanent.
     */
    private void rememberResource(String resName, int resType, AuthorizedResource resource) {
        String nameUC = resName.toUpperCase() + ":" + resType;
        if (cacheSize > 0 && cachedResources.size() >= cacheSize && (resource == null || !resource.permanent)) {
            // cull the cache so we have room to add the resource
            synchronized(cachedResources) {
                long minlru = 2000000000L;
                String lruName = null;
                // rebuild the cache without the least recently used entry
                for (Iterator<Map.Entry<String, AuthorizedResource>> iter = cachedResources.entrySet().iterator();
                     iter.hasNext() ;)
                {
                    Map.Entry<String, AuthorizedResource> entry = iter.next();
                    AuthorizedResource r = entry.getValue();
                    if (r == null) {
                        iter.remove();
                    } else {
                        if (r.getLastUsed() < minlru) {
                            minlru = r.getLastUsed();
                            lruName = entry.getKey();
                        }
                    }
                }
                if (lruName != null) {
                    cachedResources.remove(lruName);
                }
            }
        }
        // A null resource is stored as a negative entry so the directory is not asked again for
        // the same name and type.
        synchronized(cachedResources) {
            if (resource != null) resource.hasBeenUsed();
            cachedResources.put(nameUC, resource);
        }
    }

    /**
     * Returns null when the key is absent or its entry has expired, NotFoundResource for a cached
     * negative entry, and otherwise the live resource with a fresh lru stamp.
     */
    private AuthorizedResource recallResource(String resourceName, int resourceType) {
        String nameUC = resourceName.toUpperCase() + ":" + resourceType;
        AuthorizedResource resource = null;
        synchronized(cachedResources) {
            if (cachedResources.containsKey(nameUC)) {
                resource = cachedResources.get(nameUC);
                if (resource != null) {
                    // Permanent resources report not expired, so only eviction removes them.
                    if (resource.isExpired(cacheTime)) {
                        cachedResources.remove(nameUC);
                        resource = null;
                    } else {
                        resource.hasBeenUsed();
                    }
                } else {
                    if (isExpired(cacheTime, GlobalResourceExpiredDate)) {
                        for (Iterator<Map.Entry<String, AuthorizedResource>> iter = cachedResources.entrySet().iterator();
                             iter.hasNext() ;)
                        {
                            Map.Entry<String, AuthorizedResource> entry = iter.next();
                            AuthorizedResource r = entry.getValue();
                            if (r == null) {
                                iter.remove();
                            }
                        }
                        GlobalResourceExpiredDate = new Date();
                    }
                    // The sentinel is returned even when the purge above has just removed this
                    // negative entry.
                    resource = NotFoundResource;
                }
            }
        }
        return resource;
    }

	/**
	 * For each resource specified by the user, return an AuthorizedResource
	 * or null if there is no authorization or no entry.
	 */
	private AuthorizedResource authorize(DirContext ctx, AuthenticatedUser user, int resourceType,
			String resource, String right) throws NamingException {

		// Evaluates the right at the requested resource name and then at ever broader wildcard
		// names until a rule decides. Denial returns null, allowance returns the resource holding
		// the rule, and no rule anywhere returns null.
		if (user == null) return  null;

        if (debug)  LOGGER.log(Level.FINEST, "HCI835D", "  authorize("
                    + right
                    + " of " + resourceTypes[resourceType]
                    + " " + resource
                    + " for " + user.getUserName()
                    + ")" );

        // Resource groups are loaded only while the resource cache is empty, so once anything is
        // cached they are reloaded only after the cache is cleared.
        if (cachedResources.isEmpty()) {
            cacheResourceGroups(ctx);
        }

        String res = resource;
		// For "PAY.PROD.DATA" the names tried are "PAY.PROD.DATA", "PAY.PROD.*", "PAY.*" and "*",
		// stopping at the first resource whose rules give a verdict.
		while (true) {
			AuthorizedResource resourcey = recallResource(res, resourceType);
            if (resourcey == NotFoundResource) {
                resourcey = null;
            } else if (resourcey == null) {
                // A directory miss is cached as null so later checks of the same name skip the
                // lookup.
                resourcey = getResource(ctx, user, resourceType, res);
                rememberResource(res, resourceType, resourcey);
            }
			// A verdict of 0 means the resource exists but has no rule for this user and right, so
			// the walk continues to the broader name.
			if (resourcey != null) {
				int judge = isAccessAllowed(user.getUserName(), user.getRoles(), right, resourcey);
				if (judge < 0) {
					return null;  // deny in this resource
				} else if (judge > 0) {
					return resourcey;  // allow in this resource
				}
			}
            // Cutting three characters removes ".*" and the last character of the previous
            // segment, e.g. "PAY.PROD.*" becomes "PAY.PRO", whose last dot then gives "PAY.*".
            if (res.endsWith(".*")) {
                res = res.substring(0,res.length()-3);
            }
			int pos = res.lastIndexOf('.');
			if (pos > 0) {
				res = res.substring(0,pos) + ".*";
			} else {
                // A name without a dot, or with a dot only at position 0, moves straight to "*",
                // and "*" itself ends the walk.
                if (res.equals("*")) {
                    break;
                } else {
                    res = "*";
                }
            }
		}
		return null;
	}

    /**
     * Reads from the cached user without checking expiry, so attributes merged in from role
     * entries are visible too; returns the first value as text.
     */
    public String attribute(String userame, String attribute) {
        if (userame == null || attribute == null) return null;
        AuthenticatedUser user = recallUser(userame, false);
        if (user == null) return null;
        return user.getAttributeValue(attribute);
    }

	private boolean match(String right, String mask) {
		// Masks are comma-joined right lists matched by substring, and broader rights imply
		// narrower ones, e.g. right "read" with mask "update,view" matches because update implies
		// read.
		if (right == null || mask == null) return false;
		//  see if mask contains the specific right
		if (mask.contains(right)) return true;
		if (right.equals("execute")) {
			if (mask.contains("execute") || mask.contains("all")) {
				return true;
			}
		} else if (right.equals("read")) {
			if (mask.contains("update") || mask.contains("alter")
					|| mask.contains("all")) {
				return true;
			}
		} else if (right.equals("update")) {
			if (mask.contains("alter") || mask.contains("all")) {
				return true;
			}
		} else if (right.equals("alter")) {
			if (mask.contains("all")) {
				return true;
			}
		} else if (right.equals("submit")) {
			if (mask.contains("all")) {
				return true;
			}
		} else if (right.equals("cancel")) {
			if (mask.contains("submit") || mask.contains("all")) {
				return true;
			}
		} else if (right.equals("restart")) {
			if (mask.contains("checkpoint") || mask.contains("all")) {
				return true;
			}
		} else if (right.equals("checkpoint") || right.equals("restart")) {
			if (mask.contains("all")) {
				return true;
			}
		} else if (right.equals("view")) {
			if (mask.contains("all")) {
				return true;
			}
		} else if (right.equals("purge")) {
			if (mask.contains("all")) {
				return true;
			}
        }
		return false;
	}

	/**
	 * Determine whether the specified user is authorized.
	 * Returns 1 if allowed, -1 if denied and 0 if no rule applies.
	 */
	private int isAccessAllowed(String user, List<String> userRoles, String right,
			AuthorizedResource resource) {

		// Roles are checked in list order and, for each role, deny before allow; the first role
		// with any matching rule decides, even if a later role would rule otherwise.
		if (userRoles != null) {
		    for (String userRole : userRoles) {
                // Group rule maps are looked up by exact role name, so case must agree with how
                // the group name was stored.
                if (match(right, resource.getDenyAccessTo(userRole))) {
                    if (debug)  LOGGER.log(Level.FINEST, "HCI835D", "    Deny " +
                            right + " by " + user +
                            " to " + resourceTypes[resource.getResourceType()] + " " + resource.getResourceName() +
                            " because of rights given to group " + userRole);
                    return -1;
                }
			    if (match(right, resource.getAllowAccessTo(userRole))) {
                    if (debug)  LOGGER.log(Level.FINEST, "HCI835D", "    Allow " +
                            right + " by " + user +
                            " to " + resourceTypes[resource.getResourceType()] + " " + resource.getResourceName() +
                            " because of rights given to group " + userRole);
				    return 1;
			    }
		    }
		}

		// Default rules apply only when no role rule matched, and a default deny takes precedence
		// over a default allow.
		if (match(right, resource.getDenyDefault())) {
            if (debug)  LOGGER.log(Level.FINEST, "HCI835D", "    Deny " +
                    right + " by " + user +
                    " to " + resourceTypes[resource.getResourceType()] + " " + resource.getResourceName() +
                    " because default rights on this resource");
			return -1;
		}
		if (match(right, resource.getAllowDefault())) {
            if (debug)  LOGGER.log(Level.FINEST, "HCI835D", "    Allow " +
                    right + " by " + user +
                    " to " + resourceTypes[resource.getResourceType()] + " " + resource.getResourceName() +
                    " because of default rights on this resource");
			return 1;
		}
        if (debug)  LOGGER.log(Level.FINEST, "HCI835D", "    No rule for " +
                    right + " by " + user +
                    " to " + resourceTypes[resource.getResourceType()] + " " + resource.getResourceName());
		return 0;
	}

	/**
	 * Retrieve the access control rules for a resource of the given type
	 * The resources of a given type are in a particular branch of the tree
	 * @throws NamingException
	 */
	private AuthorizedResource getResource(DirContext ctx, AuthenticatedUser user, int resourceType, String resource)
			throws NamingException {

		// Reads the resource's own entry and converts its rule and member attributes into default
		// and per-group allow and deny strings. Returns null when configuration is missing, the
		// entry does not exist or it has no requested attributes.
		if (resourceBaseFormat == null || resourceBase == null || resourceMemberAttribute == null
                                || resourceRuleAttribute == null) {
            if (debug)  LOGGER.log(Level.FINEST, "HCI835D",
					"    authenticate cannot continue without configurations forrac.resourcebase, rac.resourcememberattribute and rac.resourceruleattribute");
            return null;
        }
        if (debug)  LOGGER.log(Level.FINEST, "HCI835D", "    getResource(" + resource + ")");

		/*
		 * Set up to retrieve the uids
		 */
        String userDN = null;
        if (user != null) {
		    userDN = user.getDN();
        }
        String baseDN = null;
        NameParser userNameParser = null;
        Name userNameAtoms = null;
		String[] userNameParts = null;

        // The first two format arguments are reserved for the resource name and type name, so the
        // user DN's components start at {2}; without a user DN only two arguments are supplied.
        if (userDN != null) {
            userNameParser = ctx.getNameParser("");
            userNameAtoms = userNameParser.parse(userDN);
            userNameParts = new String[userNameAtoms.size()+2];

            for (int i=0; i < userNameAtoms.size(); i++) {
                userNameParts[i+2] = userNameAtoms.get(i);
            }
        } else {
            userNameParts = new String[2];
		}
        userNameParts[0] = resource;
        userNameParts[1] = resourceTypes[resourceType];
        baseDN = resourceBaseFormat.format(userNameParts);

		// Retrieve the values
        Attributes values = null;
		String[] attrIds = null;
        // Both attributes are non-null after the configuration check above, so both are always
        // requested.
        if (resourceMemberAttribute != null && resourceRuleAttribute != null) {
            attrIds = new String[2];
            attrIds[0] = resourceMemberAttribute;
            attrIds[1] = resourceRuleAttribute;
        } else if (resourceMemberAttribute != null) {
            attrIds = new String[1];
            attrIds[0] = resourceMemberAttribute;
        }

		// When searching as the user, the read binds with the user's DN and password, and the
		// finally block restores the connection identity.
		boolean resourceCredentialsAdded = isResourceSearchAsUser() && user != null;
		try {
            if (resourceCredentialsAdded) {
                userCredentialsAdd(ctx, userDN, user.getPassword());
            }
            values = ctx.getAttributes(baseDN, attrIds);
        } catch (NameNotFoundException eNameNotFound) {
            // no-op
        } finally {
            if (resourceCredentialsAdded) {
                userCredentialsRemove(ctx);
            }
		}

		// A missing entry leaves values null, so nonexistent resources end here and are cached as
		// negative entries by the caller.
		if (values == null || values.size() == 0) {
            if (debug)  LOGGER.log(Level.FINEST, "HCI835D", "      no rule for this resource");
			return null;
		}

		String defaultAllow = null;
		String defaultDeny = null;
		Map<String, String> allowAccessToGroup = new HashMap<String,String>();
		Map<String, String> denyAccessToGroup = new HashMap<String,String>();
		// Rule attribute values like "allow:read" or "deny:alter" are lower-cased and joined with
		// commas into the default allow or deny strings; values with other prefixes are ignored.
		String groups[] = getAttributeValues(resourceRuleAttribute, values);

		if (groups != null) {
			for (int i=0; i< groups.length; i++) {
				String rules = groups[i].toLowerCase();
				if (rules.startsWith("allow:")) {
					if (defaultAllow == null) defaultAllow = rules.substring(6);
					else defaultAllow += "," + rules.substring(6);
				} else if (rules.startsWith("deny:")) {
					if (defaultDeny == null) defaultDeny = rules.substring(5);
					else defaultDeny += "," + rules.substring(5);
				}
			}
		}

		/*
		 * Retrieve the ACL; the ACL element can contain one of the roles (private or shared),
		 * and one allow or deny rule.
		 */

		String[] groupAclList = getAttributeValues(resourceMemberAttribute, values);
		// Each member value is a comma-separated list of key=value pairs; the pair keyed by
		// roleName gives the group name and the pair keyed by resourceRuleAttribute gives its
		// rules. For example with keys "cn" and "racrule",
		// "cn=PAYROLL,racrule=allow:read/deny:alter" names group PAYROLL with rules
		// "allow:read/deny:alter".
		if (groupAclList != null) {
			for (int i=0; i< groupAclList.length; i++) {
				String rules = null;
				String groupName = null;
                // Keys are compared ignoring case, and the scan stops once both a group name and
                // rules have been seen.
                if(roleName != null && !roleName.isEmpty())  {
                    String[] parts = groupAclList[i].split(",");
                    for (String part : parts) {
                        String[] lel = part.split("=");
                        if (lel.length == 2) {
                            if (lel[0].equalsIgnoreCase(roleName)) {
                                groupName = lel[1];
                                if (rules != null) {
                                    break;
                                }
                            } else if (lel[0].equalsIgnoreCase(resourceRuleAttribute)) {
                                rules = lel[1];
                                if (groupName != null) {
                                    break;
                                }
                            }
                        }
                    }
                } else if (roleBase != null && !roleBase.isEmpty()) {
	            }
		    	if (groupName != null && rules != null) {
                    String allowAccess = "";
                    String denyAccess  = "";
                    // Rules are split on "/" into allow and deny parts, so the example above gives
                    // PAYROLL allow "read" and deny "alter"; parts without exactly one colon are
                    // ignored.
                    String[] split1 = rules.split("/");
                    for(String s1 : split1) {
                        String[] split2 = s1.split(":");
                        if (split2.length == 2) {
                            if (split2[0].equalsIgnoreCase("allow")) {
                                if (!allowAccess.isEmpty()) allowAccess += ",";
                                allowAccess += split2[1];
                            } else if (split2[0].equalsIgnoreCase("deny")) {
                                if (!denyAccess.isEmpty()) denyAccess += ",";
                                denyAccess += split2[1];
                            }
                        }
                    }
                    // Several member values for the same group are joined with commas into one
                    // rights string per group, stored lower-cased; the group name keeps its case.
                    if (!allowAccess.isEmpty()) {
                        if (allowAccessToGroup.get(groupName) != null) {
                            allowAccess = allowAccessToGroup.get(groupName) + "," + allowAccess;
                        }
                        allowAccessToGroup.put(groupName, allowAccess.toLowerCase());
                    }
                    if (!denyAccess.isEmpty()) {
                        if (denyAccessToGroup.get(groupName) != null) {
                            denyAccess = denyAccessToGroup.get(groupName) + "," + denyAccess;
                        }
                        denyAccessToGroup.put(groupName, denyAccess.toLowerCase());
                    }
				}
			}
		}
        if (debug)  {
            for (String agName : allowAccessToGroup.keySet()) {
                LOGGER.log(Level.FINEST, "HCI835D", "        group allow rule: " + agName + " with right " + allowAccessToGroup.get(agName));
            }
            for (String dgName : denyAccessToGroup.keySet()) {
                LOGGER.log(Level.FINEST, "HCI835D", "        group deny rule:" + dgName + " to right " + denyAccessToGroup.get(dgName));
            }
            if (defaultAllow != null) LOGGER.log(Level.FINEST, "HCI835D", "        default allow rule: "+ defaultAllow);
            if (defaultDeny != null) LOGGER.log(Level.FINEST, "HCI835D", "        default deny rule: " + defaultDeny);
        }

        // Empty group maps are stored as null, and the accessors then return null for every group.
        AuthorizedResource resourcey = new AuthorizedResource(resourceType, resource, userDN,
				defaultAllow, defaultDeny, allowAccessToGroup.isEmpty() ? null : allowAccessToGroup, denyAccessToGroup.isEmpty() ? null : denyAccessToGroup);
		return (resourcey);
	}



	/**
	 *  These routines assume that there is a group base which holds the groups which have roles.
	 *
	 *  Group: CN=IKJACCT3,OU=GROUP,OU=USER,OU=RACF,DC=EXAMPLE,DC=COM    cn=IKJACCT3     o=IBM_RACF_ROLE
	 */
	private void cacheResourceGroups(DirContext ctx) throws NamingException {
		// Lists every group directly under resourceGroupBase, reads each group's default rule and
		// members, and stores every resource member as a permanent cache entry carrying the
		// group's defaults and nested-group rules merged with the resource's own entry.
		if (debug)  LOGGER.log(Level.FINEST, "HCI835D", "Cache all Resource Groups");

		// All five group settings are required; missing any of them leaves resource groups out of
		// authorization without error.
		if (resourceGroupBaseFormat == null || resourceGroupBase == null || resourceGroupName == null ||
				resourceGroupMemberAttribute == null || resourceGroupRuleAttribute == null) {
            if (debug)  LOGGER.log(Level.FINEST, "HCI835D",
					"      resource groups missing some configuration settings -- ignoring resource groups");
			return;
		}

		/*
		 * Set up to retrieve the group information
		 */

		String filter = "(objectClass=*)";

		// One-level scope with an objectClass=* filter returns every direct child of the group
		// base, each treated as a group.
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		controls.setReturningAttributes(new String[] {resourceGroupName, resourceGroupRuleAttribute});

		// Retrieve the associated uids
		NamingEnumeration<?> values = null;

		try {
			// Failure of this listing search is logged and rethrown, so authorize's retry handling
			// sees it.
			values = ctx.search(resourceGroupBase, filter, controls);
		} catch (NamingException eNaming) {
			LOGGER.log(Level.SEVERE, "HCI838E", "RAC Exception:" + eNaming);
			throw eNaming;
		}
		if (values == null || !values.hasMoreElements()) {
            if (debug)  LOGGER.log(Level.FINEST, "HCI835D", "      no resource groups defined");
			return;
		}
		// A partial result ends the whole load, keeping only the groups already processed.
		while (true) {
			SearchResult result = null;
			try {
				if (!values.hasMore())
					break;
				result = (SearchResult) values.next();
			} catch (PartialResultException eSearchPartial) {
                if (debug)  LOGGER.log(Level.FINEST, "HCI835D", "      partial results: " + eSearchPartial);
				return;
			}

			Attributes groupDescriptor = result.getAttributes();
			if (groupDescriptor == null) {
				continue;
            }

			String groupName = getAttributeValue(resourceGroupName, groupDescriptor);
			String groupRight = getAttributeValue(resourceGroupRuleAttribute, groupDescriptor);
			String defaultAllowAccess = null;     // this is the right to apply for *all*
			String defaultDenyAccess = null;      // this is the right to apply for *all*

			// Unlike getResource, the prefix test here is case-sensitive and the rule text is not
			// lower-cased.
			if (groupRight != null && groupRight.startsWith("allow:")) {
				defaultAllowAccess = groupRight.substring(6);
			} else if (groupRight != null && groupRight.startsWith("deny:")) {
				defaultDenyAccess = groupRight.substring(5);
			}

            // Members are read in a separate search keyed by the group's name.
            List<String> groupMembers = getGroupMembers(groupName, ctx);

            if (debug) LOGGER.log(Level.FINEST, "HCI835D", "      Resource Group '" + groupName +
					"' default access rule '" +
					( groupRight == null ? "<no default access rule>" : groupRight )
					+ "' has members:");
			// find and process the nested groups and their rights first
			Map<String,String> nestedGroupAllowAccess = new HashMap<String,String>();
			// These maps are filled once per group and the same map objects are handed to every
			// resource built for that group.
			Map<String,String> nestedGroupDenyAccess  = new HashMap<String,String>();

			// check groups
			groupMembers.stream()
				.filter(member -> IntStream.range(0, resourceTypes.length)
				  .noneMatch(i -> member.contains(resourceTypes[i])))
				.forEach(member -> {
					// A member whose DN contains no resource type name is a nested group; its
					// resourceName and rule pairs give the group name and its allow or deny right.
					Map<String, String> parsedMembers = parseGroupMemberDN(member,
						resourceName, resourceGroupRuleAttribute);

					String nestedGroupName = parsedMembers.get(resourceName.toLowerCase());
					String nestedGroupAccessRight = parsedMembers.get(resourceGroupRuleAttribute.toLowerCase());

					if (nestedGroupName != null && nestedGroupAccessRight != null)
					{
						if (nestedGroupAccessRight.startsWith("allow:"))
						{
							nestedGroupAllowAccess.put(nestedGroupName, nestedGroupAccessRight.substring(6));
						}
						else if (nestedGroupAccessRight.startsWith("deny:"))
						{
							nestedGroupDenyAccess.put(nestedGroupName, nestedGroupAccessRight.substring(5));
						}
						if (debug)
							LOGGER.log(Level.FINEST, "HCI835D", "          group:    '" + nestedGroupName +
							"' has right '" + nestedGroupAccessRight + "'");
					}
				});

			// check resources
			for(String member : groupMembers) {
				// A member whose DN contains any resource type name is a resource; for example
				// with the default types, a DN containing "ou=datasets" is a resource of type 0.
				if (Arrays.stream(resourceTypes).anyMatch(type -> member.contains(type))) {
					if (debug) LOGGER.log(Level.FINEST, "HCI835D", "          resource: '" + member + "'");

					// When several type names occur in the DN, the lowest index wins.
					int resourceTypeID = IntStream.range(0, resourceTypes.length)
						.filter(i -> member.contains(resourceTypes[i]))
						.findFirst().getAsInt();

					// The resource's name is the DN's value keyed by resourceName; with duplicate
					// keys the values are joined by a comma.
					String resourceNameKey = parseGroupMemberDN(member, resourceName).get(resourceName.toLowerCase());

					if (resourceNameKey != null) {
						AuthorizedResource resourcey = new AuthorizedResource(resourceTypeID, resourceNameKey, member,
							defaultAllowAccess, defaultDenyAccess, nestedGroupAllowAccess, nestedGroupDenyAccess);
						// Merging keeps this group's defaults when set, fills gaps from the
						// already cached entry, and lets that entry's group rules override the
						// ones from this group.
						resourcey = resourcey.mergeResource(recallResource(resourceNameKey, resourceTypeID));
						try {
							// The resource's own directory entry is read without a user, and its
							// group rules take precedence over both the group and the cached
							// entry.
							resourcey = resourcey.mergeResource(getResource(ctx, null, resourceTypeID, resourceNameKey));
						} catch (NamingException eSearchPartial) {
							if (debug) LOGGER.log(Level.FINEST, "HCI835D", "      partial results: " + eSearchPartial);
							// A directory error here ends the whole load, not just this resource,
							// leaving later groups and resources uncached.
							return;
						}
						// Permanent entries do not expire and are not held back by cacheSize when
						// inserted.
						resourcey.setPermanent();
						rememberResource(resourceNameKey, resourceTypeID, resourcey);

						if (debug) {
							LOGGER.log(Level.FINEST, "HCI835D", "        Resulting ACL: '" + resourcey.toString());
						}
					};
				};
			};
		};
	}

	private Map<String, String> parseGroupMemberDN(String member, String... attrs)
	{
		// Splits the DN on commas, then each piece on "=", keeps pairs whose key matches any
		// requested attribute ignoring case, and maps the lower-cased key to its value. For
		// example "cn=PAY,ou=datasets,cn=X" with "cn" gives {"cn": "PAY,X"}.
		return Stream.of(member)
			.flatMap(commaSplitPtr::splitAsStream)
			.map(equalSignSplitPtr::split)
			.filter(eq -> eq.length == 2 && Arrays.stream(attrs).anyMatch(attr -> attr.equalsIgnoreCase(eq[0])))
			.collect(Collectors.toMap(
				eq -> eq[0].toLowerCase(),
				eq -> eq[1],
				(v1, v2) -> String.format("%s,%s", v1, v2)));
	}

	/**
	 * Returns the member DNs of the named group, first from the plain member attribute and, when
	 * that yields nothing or fails, through successive ranged reads of 1000 values each.
	 */
	private List<String> getGroupMembers(String groupName, DirContext ctx) {
		ArrayList<String> members = new ArrayList<>();

		String filter = null;
		String groupMemberAttribute = null;
		SearchControls controls = null;
		NamingEnumeration<?> values = null;

		// The group name is placed into the filter as given, without escaping.
		filter = String.format("(%s=%s)", resourceGroupName, groupName);
		try {
			groupMemberAttribute = resourceGroupMemberAttribute;

			controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningAttributes(new String[] { groupMemberAttribute });

			values = ctx.search(resourceGroupBase, filter, controls);

			// Only the first matching group is read, and any exception in this direct read falls
			// through to the ranged reads.
			if (values.hasMoreElements()) {
				SearchResult result = (SearchResult) values.next();
				Attributes groupDescriptor = result.getAttributes();

				Attribute[] roleMemberAttributes = new Attribute[] {
					groupDescriptor.get(groupMemberAttribute)
				};

				if (roleMemberAttributes[0] != null && roleMemberAttributes[0].size() > 0) {
					NamingEnumeration<?> value = roleMemberAttributes[0].getAll();
					while (value.hasMore()) {
						members.add((String)value.next());
					}
					return members;
				};
			};
		}
		catch (Exception e) { }

		// large groups are returned in ranges of member values
		Attribute[] roleMemberAttributes;
		// Each pass asks for the next range; the directory returns its final chunk under an ID
		// ending in "-*", which is read from the same result when the exact range ID is absent.
		boolean res = true;
		int memberRangeStart = 0;
		while (res) {
			groupMemberAttribute = generateRangeString(memberRangeStart, false);

			controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningAttributes(new String[] { groupMemberAttribute });

			try {
				values = ctx.search(resourceGroupBase, filter, controls);

				if (values.hasMoreElements()) {
					SearchResult result = (SearchResult) values.next();
					Attributes groupDescriptor = result.getAttributes();

					roleMemberAttributes = new Attribute[] {
						groupDescriptor.get(groupMemberAttribute)
					};

					NamingEnumeration<?> value = null;

					// A missing exact range ID marks the last chunk, e.g. asking for
					// "member;range=2000-2999" when only "member;range=2000-*" is present.
					if (roleMemberAttributes[0] == null) {
						groupMemberAttribute = generateRangeString(memberRangeStart, true);
						value = groupDescriptor.get(groupMemberAttribute).getAll();
					} else {
						value = roleMemberAttributes[0].getAll();
					}

					while (value.hasMore()) {
						members.add((String)value.next());
					}
					memberRangeStart += 1;
				} else {
					res = false;
				}
			} catch (Exception e) {
				// Any exception ends the loop and the members gathered so far are returned.
				res = false;
			}
		}

		return members;
	}

	/**
	 * Builds a ranged attribute ID, e.g. attribute "member" with rangeStart 2 gives
	 * "member;range=2000-2999", or "member;range=2000-*" when singleRange is true.
	 */
	private String generateRangeString(int rangeStart, boolean singleRange) {
		return String.format("%s;range=%s-%s", resourceGroupMemberAttribute, rangeStart*groupMembersRangeSize,
			(singleRange ? "*" : (rangeStart+1)*groupMembersRangeSize-1));
	}

	/**
	 * Holds one resource's default allow and deny rights and per-group rules, with a creation time
	 * for expiry and an lru stamp and permanence flag for the cache.
	 */
	protected static class AuthorizedResource {

        /**
         * Shared counter handing out lru stamps to every resource; higher stamps mean more recent
         * use.
         */
        public static long LastUsed = 1;

		private final int resourcetype;
		private final String resourcename;
		private final String dn;
		private final String allowDefault;
		private final String denyDefault;
		private final Map<String,String> allowAccessToGroup;
		private final Map<String,String> denyAccessToGroup;
        private final Date checkedDate;
        /**
         * Set only by setPermanent and, once set, makes isExpired return false.
         */
        private boolean permanent;
        /**
         * Stays 0 until hasBeenUsed stamps it, so an unstamped entry is the first eviction
         * candidate.
         */
        private long lru;

		public AuthorizedResource(int resourcetype, String resourcename, String dn,
				String allowDefault, String denyDefault,
				Map<String, String> allowGroup, Map<String, String> denyGroup) {
			this.resourcetype = resourcetype;
			this.resourcename = resourcename;
			this.dn = dn;
			this.allowDefault = allowDefault;
			this.denyDefault = denyDefault;
			this.allowAccessToGroup = allowGroup;
			this.denyAccessToGroup = denyGroup;
            this.checkedDate = new Date();
            this.permanent = false;
            this.lru = 0L;
		}

		public String toString() {
			String msg = "Authorized resource '" + resourcename + "'" +
					(allowDefault == null ? "" : ", allow default='" + allowDefault + "'") +
					(denyDefault == null ? "" : ", deny default='" + denyDefault + "'");
			if (allowAccessToGroup != null && allowAccessToGroup.size() > 0) {
				msg += "; allow access to groups ";
				for (String key : allowAccessToGroup.keySet()) {
					msg = msg + " " + key + "='" + allowAccessToGroup.get(key) + "'";
				}
			}
			if (denyAccessToGroup != null && denyAccessToGroup.size() > 0) {
				msg += "; deny access to groups ";
				for (String key : denyAccessToGroup.keySet()) {
					msg = msg + " " + key + "='" + denyAccessToGroup.get(key) + "'";
				}
			}
			return msg;
		}

		public int getResourceType() {
			return resourcetype;
		}

		public String getResourceName() {
			return resourcename;
		}

		public String getDN() {
			return dn;
		}

		public String getAllowAccessTo(String name) {
            if (allowAccessToGroup == null) {
                return null;
            }
			return allowAccessToGroup.get(name);
		}

		public String getDenyAccessTo(String name) {
            if (denyAccessToGroup == null) {
                return null;
            }
			return denyAccessToGroup.get(name);
		}

		public String getDenyDefault() {
			return denyDefault;
		}

		public String getAllowDefault() {
			return allowDefault;
		}

        public Date getCheckedDate() {
            return checkedDate;
        }

        public long getLastUsed() {
            return lru;
        }

        public void hasBeenUsed() {
            lru = LastUsed++;
        }

        public void setPermanent() {
            permanent = true;
        }

        /**
         * Expiry is measured from creation, not from last use.
         */
        public boolean isExpired(int expiryMinutes) {
            if (permanent) return false;
            return RACLookup.isExpired(expiryMinutes, checkedDate);
        }

		/**
		 * Builds a new resource rather than changing either one: non-null defaults of this
		 * resource win over those of right, and group maps are copied with right's entries
		 * overwriting this resource's for the same group. The result is non-permanent, has a fresh
		 * creation time and carries this resource's type, name and DN.
		 */
		private AuthorizedResource mergeResource(AuthorizedResource right) {
			if (right == null) {
                return this;
            }
			if (!this.dn.equalsIgnoreCase(right.getDN())) {
				LOGGER.log(Level.SEVERE, "HCI838E",
						"Cannot merge '" + this.getDN() + "' with '" + right.getDN() + "'");
			}
			if (right.getAllowDefault()  != null && this.allowDefault != null &&
					! right.getAllowDefault().equalsIgnoreCase(this.allowDefault)) {
				LOGGER.log(Level.WARNING, "HCI837W",
						"Conflicting default allow access rights on resource '" + this.getDN()
						+ "' contained in two or more resource groups, '" + this.allowDefault
						+ "' will be used");
			}
			if (right.getDenyDefault()  != null && this.denyDefault != null &&
					! right.getDenyDefault().equalsIgnoreCase(this.denyDefault)) {
				LOGGER.log(Level.WARNING, "HCI837W",
						"Conflicting default deny access rights on resource '" + this.getDN()
						+ "' contained in two or more resource groups, '" + this.denyDefault
						+ "' will be used");
			}
			// For example, this resource with allow "read" and no deny merged with right having
			// allow "update" and deny "alter" yields allow "read" and deny "alter".
			String allowAccess = this.allowDefault;
			String denyAccess  = this.denyDefault;
			Map<String,String> allowAccessToGroup = this.allowAccessToGroup;
			Map<String,String> denyAccessToGroup  = this.denyAccessToGroup;
			if (allowAccess == null)  allowAccess = right.getAllowDefault();
			if (denyAccess == null)  denyAccess = right.getDenyDefault();
			if (denyAccess != null && allowAccess != null) {
				LOGGER.log(Level.WARNING, "HCI837W",
						"Merged access rules result in both an allow default '" + allowAccess + "' and a deny default rule '"
						+ denyAccess + "', allow default will take precedence");
			}
			// When this resource has no map, right's map object itself is reused instead of being
			// copied.
			if (allowAccessToGroup == null)  {
				allowAccessToGroup = right.allowAccessToGroup;
			} else {
				allowAccessToGroup = new HashMap<String,String>(allowAccessToGroup);
				if (right.allowAccessToGroup != null) allowAccessToGroup.putAll(right.allowAccessToGroup);  // latest rules will overwrite earlier ones
			}
			if (denyAccessToGroup == null)  {
				denyAccessToGroup = right.denyAccessToGroup;
			} else {
				denyAccessToGroup = new HashMap<String,String>(denyAccessToGroup);
				if (right.denyAccessToGroup != null) denyAccessToGroup.putAll(right.denyAccessToGroup);
			}
			return new AuthorizedResource(resourcetype, resourcename, dn,
					allowAccess, denyAccess,
					allowAccessToGroup, denyAccessToGroup);
		}
	}

	/**
	 * A directory user, or a failed or placeholder user when dn is null, with its role list, the
	 * attributes read for it and the timing data used by the user cache.
	 */
	protected static class AuthenticatedUser {

        public static long LastUsed = 1;

		private final String username;
		private final String dn;
        private final String password;
		private final List<String> roles;
		private final String userRoleId;
        private final Date checkedDate;
        private Attributes attrs;
        private long lru;

		public AuthenticatedUser(String username, String dn, String password, List<String> roles, String userRoleId, Attributes attrs) {
			this.username  = username;
			this.dn = dn;
            this.password  = password;
            // The role list is a private copy that mergeRoles extends in place, and getRoles hands
            // out this same live list.
            this.roles = new ArrayList<String>();
			if (roles != null) this.roles.addAll(roles);
            this.userRoleId = userRoleId;
            this.checkedDate = new Date();
            this.attrs = attrs;
            this.lru = 0L;
		}

        public Attributes getAttributes() {
            return attrs;
        }

        /**
         * Existing attributes win: only attribute IDs not already present are added. When the user
         * had no attributes, the given object itself is adopted and later merges add to it.
         */
        public void mergeAttributes(Attributes newAttrs) {
            if (newAttrs == null) return;
            if (attrs == null) {
                attrs = newAttrs;
            } else {
                NamingEnumeration<? extends Attribute> values = newAttrs.getAll();
                try {
                    while (values.hasMore()) {
                        Attribute newAttr = values.next();
                        if (attrs.get(newAttr.getID()) == null)
                            attrs.put(newAttr);
                    }
                } catch (NamingException e) {
                    //no-op
                }
            }
        }

        /**
         * Adds each new role once, keeping the order of first appearance.
         */
        public void mergeRoles(List<String> newRoles) {
            if (newRoles == null) return;
            for (String role : newRoles) {
                if (!roles.contains(role)) roles.add(role);
            }
        }

		public String toString() {
			String msg;
			if (dn == null) {
				msg = "Non-Authenticated user '" + username;
			} else {
				msg =  "Authenticated user '" + username + "' in groups ";
			}
			for (String role : roles) {
				msg = msg + "'" + role + "' ";
			}
			return msg;
		}

		public String getUserName() {
			return username;
		}

		/**
		 * Having a DN is the sole test of authentication; placeholders and failed attempts are
		 * built without one.
		 */
		public boolean isAuthenticated() {
			return (dn != null);
		}

		public String getDN() {
			return dn;
		}

		public String getPassword() {
			return password;
		}

        public List<String> getRoles() {
            return roles;
        }

        public String getUserRoleId() {
            return userRoleId;
        }

        public Date getCheckedDate() {
            return checkedDate;
        }

        public long getLastUsed() {
            return lru;
        }

        public void hasBeenUsed() {
            lru = LastUsed++;
        }

        public boolean isExpired(int expiryMinutes) {
            return RACLookup.isExpired(expiryMinutes, checkedDate);
        }

        /**
         * Returns the first value's text, or null when the attribute is missing, empty or
         * unreadable.
         */
        public String getAttributeValue(String key) {
            if (attrs == null) return null;
            Attribute value = attrs.get(key);
            if (value == null) return null;
            try {
                Object oValue = value.get();
                if (oValue == null) return null;
                return oValue.toString();
            } catch (NamingException e) {
                return null;
            }
        }
	}

    /**
     * True when more than expiryMinutes have passed since baseDate, and for any expiryMinutes of 0
     * or less. For example, an entry created 500 minutes ago with an expiry of 480 is expired,
     * while one created 400 minutes ago is not.
     */
    public static boolean isExpired (int expiryMinutes, Date baseDate) {
        if (expiryMinutes <= 0) return true;
        Calendar cCheck = Calendar.getInstance();
        cCheck.setTime(baseDate);
        cCheck.add(Calendar.MINUTE, expiryMinutes);
        Date dCheck = cCheck.getTime();
        Date dNow = new Date();
        return dCheck.before(dNow);
    }
}
