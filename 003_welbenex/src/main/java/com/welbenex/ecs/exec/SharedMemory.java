package com.welbenex.ecs.exec;

import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;

/**
 * Named Memory Mediator class.<br>
 * Holds and manages the mapping between Memory-derived instances and
 * integer object handles so that the memory-specific commands can
 * be executed.<br>
 * The mappings are stored in and retrieved from JNDI by name.
 *<br><br>
 * <b>Description:</b><br>
 * <pre>
 * namingContext - Naming context reference where the mappings are stored.
 * 
 *                 sharedMemoryHandles - Integer/Memory instance MAP for retrieval by handle.
 *                 sharedMemoryObjects - Memory instance/Integer MAP for fast lookup of handle.
 * </pre>
 *
 * @see Memory
 */
public class SharedMemory {
	/**
	 * Singleton instance variable.<br>
	 */
	private static SharedMemory instance;

	/**
	 * Handle to Memory instance mapping.
	 */
	private Map<Integer, Memory> sharedMemoryHandles;

	/**
	 * Memory instance to handle mapping.
	 */
	private Map<Memory, Integer> sharedMemoryObjects;

	/**
	 * Singleton INSTANCE method.<br>
	 * @return single instance of SharedMemory.
	 */  
	public static SharedMemory getInstance( ) { 
		if (instance == null) { 
			// Double-checked locking on a non-volatile field; a thread may see a partly built
			// instance.
			synchronized (SharedMemory.class) { 
				if (instance == null) {                                                                                                                                                          
					instance = new SharedMemory(); 
				} 
			} 
		} 
		return instance; 
	}

	/**
	 * Private constructor.<br>
	 * Loads or creates both mappings.
	 */  
	private SharedMemory( ) { 
		getsharedMemoryHandles( );
		getsharedMemoryObjects( );
	}  

	/**
	 * Create the SharedMemory entry for the indicated Memory instance and return unique handle.
	 * @param mem New Memory instance for which the unique handle must be created.
	 * @return Unique handle for this Memory instance.
	 */
	public synchronized int makeSharedMemory(Memory mem) {
		int id;
		// The handle starts at the map size plus one and moves past any handle still in use.
		for (id = sharedMemoryHandles.size() + 1; storedHandle(id) != null; id++) {
		}
		sharedMemoryHandles.put(id, mem);
		sharedMemoryObjects.put(mem, id);
		mem.shared = true;
		return id;
	}

	/**
	 * Retrieve indicated Memory instance handle.
	 * @param mem Memory instance for which the unique handle must be retrieved.
	 * @return Unique handle for this Memory instance.
	 * @throws NullPointerException if the instance has no handle.
	 */
	public synchronized int getSharedMemoryIndex(Memory mem) {
		// Throws NullPointerException when the instance has no handle; freeSharedMemory(Memory)
		// relies on that by catching it.
		return sharedMemoryObjects.get(mem).intValue();
	}

	/**
	 * Retrieve the Memory instance indicated by the handle.
	 * @param id Integer handle for Memory instance which must be retrieved.
	 * @return Shared Memory instance represented by the indicated handle.
	 */
	public synchronized Memory getSharedMemory(Integer id) {
		return sharedMemoryHandles.get(storedHandle(id));
	}

	/**
	 * Find the stored key equal to the indicated handle.
	 * @param id handle to resolve.
	 * @return the key held in the handle map, or null if there is none.
	 */
	private Integer storedHandle(Integer id) {
		for (Integer key : sharedMemoryHandles.keySet()) {
			if (key.equals(id)) {
				return key;
			}
		}
		return null;
	}

	/**
	 * Free the Shared Memory reference for the indicated handle and delete the entry.<br>
	 * By deleting the reference the memory resources should be freed.
	 * @param id the handle of the Shared Memory instance to be removed from the context.
	 * @return always <b>0</b>(zero).
	 */
	public synchronized int freeSharedMemory(Integer id) {
		int rc = 0;
		if (id != null) {
			try {
				// A handle with no entry passes null to remove; the catch covers maps that refuse
				// null keys.
				sharedMemoryObjects.remove(getSharedMemory(id));
			} catch (NullPointerException ex) {}
			sharedMemoryHandles.remove(storedHandle(id));
		}
		return rc;
	}

	/**
	 * Free the Shared Memory reference for the indicated instance and delete the entry.<br>
	 * By deleting the reference the memory resources should be freed.
	 * @param mem the shared Memory instance to be removed from the context.
	 * @return always <b>0</b>(zero).
	 */
	public synchronized int freeSharedMemory(Memory mem) {
		int rc = 0;
		if (mem != null) {
			try {
				sharedMemoryHandles.remove(storedHandle(Integer.valueOf(getSharedMemoryIndex(mem))));
			} catch (NullPointerException ex) {}
			sharedMemoryObjects.remove(mem);
		}
		return rc;
	}

	/**
	 * Shared by both bind methods, so after one retry in either, a later name collision in the
	 * other is not retried.
	 */
	private int retryCnt = 0;

	/**
	 * Look up the sharedMemoryHandles map in JNDI, creating and binding it if it is not found.
	 */
	@SuppressWarnings("unchecked")
	public void getsharedMemoryHandles( ) {
		String sharedMemoryJndi = "sharedMemoryHandles";
		javax.naming.Context context = getNamingContext(null);
		try { 
			/* 
			 * Fetch the Shared Memory object storage for current context
			 * for management and all further processing.
			 */
			Object result = context.lookup(sharedMemoryJndi);
			if (result != null) {
				// The handle map is an IdentityHashMap, so Integer keys match by reference; handles
				// are first resolved to the stored key objects before lookup or removal.
				if (result instanceof IdentityHashMap<?, ?>) {
					sharedMemoryHandles = (Map<Integer, Memory>)result;		
				} else {
					sharedMemoryHandles = new IdentityHashMap<Integer, Memory>();
				}
			}
		} catch (NamingException ex) {
			/* Not found: create and bind. */
			synchronized (this) {
				if (sharedMemoryHandles == null) {					
					/* 
					 * Create the Shared Memory object storage for current context
					 * for management and all further processing and then bind.
					 */
					sharedMemoryHandles = new IdentityHashMap<Integer, Memory>();
					try {
						context.bind( sharedMemoryJndi, sharedMemoryHandles );
					} catch (NameAlreadyBoundException nabe) {
						/* Protect against a race condition with another thread. */
						if (retryCnt == 0) {
							retryCnt++;
							// Retries the lookup once so the map another thread bound is used
							// instead of this private copy.
							getsharedMemoryHandles( );
						} else {
							try {
								throw new Exception("Not able to bind to JNDI.1");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						try {
							throw new Exception("Not able to bind to JNDI.2");
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		} 
	}

	/**
	 * Look up the sharedMemoryObjects map in JNDI, creating and binding it if it is not found.
	 */
	@SuppressWarnings("unchecked")
	public void getsharedMemoryObjects( ) {
		String sharedMemoryJndi = "sharedMemoryObjects";
		javax.naming.Context context = getNamingContext(null);
		try { 
			/* 
			 * Fetch the Shared Memory object storage for current context
			 * for management and all further processing.
			 */
			Object result = context.lookup(sharedMemoryJndi);
			if (result != null) {
				if (result instanceof IdentityHashMap<?, ?>) {
					sharedMemoryObjects = (Map<Memory, Integer>)result;		
				} else {
					sharedMemoryObjects = new IdentityHashMap<Memory, Integer>();
				}
			}
		} catch (NamingException ex) {
			/* Not found: create and bind. */
			synchronized (this) {
				if (sharedMemoryObjects == null) {					
					/* 
					 * Create the Shared Memory object storage for current context
					 * for management and all further processing and then bind.
					 */
					sharedMemoryObjects = new IdentityHashMap<Memory, Integer>();
					try {
						context.bind( sharedMemoryJndi, sharedMemoryObjects );
					} catch (NameAlreadyBoundException nabe) {
						/* Protect against a race condition with another thread. */
						if (retryCnt == 0) {
							retryCnt++;
							getsharedMemoryObjects( );
						} else {
							try {
								throw new Exception("Not able to bind to JNDI.1");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						try {
							throw new Exception("Not able to bind to JNDI.2");
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		} 
	}

	private javax.naming.Context namingContext;

	/**
	 * Access local Naming Context object, creating it on first use.
	 * @param initialProperties environment for the initial context, or null for the default.
	 * @return namingContext, or null if it could not be created.
	 */  
	public javax.naming.Context getNamingContext(Hashtable <?, ?> initialProperties) {
		// Caches the first context; arguments passed on later calls are ignored.
		if (this.namingContext != null) {
			return this.namingContext;
		}
		try {			
			if (initialProperties == null || initialProperties.isEmpty()) {
				this.namingContext = new InitialContext( );		
			} else {
				this.namingContext = new InitialContext(initialProperties);	
			}
		} catch (NamingException e) {
			/* Leave the context unset. */
		}
		// Null when creation failed, in which case the callers' lookup throws
		// NullPointerException, which their NamingException handlers do not catch.
		return this.namingContext;
	}	
}
