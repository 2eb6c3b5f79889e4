/*
 * Implements a cursor-driven B-tree index over bTreeNode pages. It supports insertion with node
 * splits, deletion with merging or borrowing between siblings, and forward and backward traversal
 * in key order. Every node is reached by location through allocateNode, which takes it from a
 * reference-counted BTreeCache, and is handed back with deallocateNode, passing true when it
 * changed so the page gets written. The path from the root to the current node is kept as a stack
 * of locations with the root at the bottom, and cursorPosition and isAtEnd mark the slot within
 * the top node; seeks, splits and redistributes pop and push this stack as they walk. saveState
 * and restoreState snapshot the stack and cursor so that look-ahead queries can put the cursor
 * back. Two layouts are handled: the default one, where an index node has one more child than
 * keys, and the MF_TYPE/ACU_TYPE one, where each key carries its own child and a new root gets the
 * maximum key as its one key.
 */
package com.welbenex.ecs.exec;

import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Hashtable;

public class bTree {
	static Charset debugcs=Charset.forName("iso-8859-1");
	private static final boolean debugMode=false;
	private static final boolean splitDebugMode=false;
	/**
	 * Prints to standard output with a "bTree: " prefix; plotTreeNode uses it to print nodes.
	 */
	public static void debug(String msg)	{
		System.out.println("bTree: "+msg);
	}
	/**
	 * Capacity of the location stack and of every saved copy, so it bounds the depth of a
	 * root-to-leaf path; push does no bounds check, and a 129th entry throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private final static int MAX_STACK_SIZE=128;
	
	/**
	 * Layout selectors. With SYNKRONIX_TYPE an index node has numKeys+1 children and the slot at
	 * numKeys means "past the last key". MF_TYPE and ACU_TYPE pair every key with one child.
	 * ACU_TYPE also treats a trailing maximum key in a leaf as the end of the data.
	 */
	public static final int SYNKRONIX_TYPE=0;
	public static final int MF_TYPE=1;
	public static final int ACU_TYPE=2;
	
	private int type=SYNKRONIX_TYPE;
	
	/**
	 * Number of nodes the cache holds when IDXCACHE is 100 percent; the constructor scales it by
	 * the percentage.
	 */
	static final int CACHE_100_PERCENT_SIZE=32;
	private static final int DEFAULT_PERCENT=100;

	/**
	 * Filled lazily by getMaxKey from the root. maxKeyBytes and maxKeyLength are what redistribute
	 * and mf_delete compare parent keys against.
	 */
	private comparableByteArray MAX_KEY=null;
	private byte[] maxKeyBytes=null;
	private int maxKeyLength=0;
	/**
	 * Returns the memoised key when there is one; otherwise it reads it from the root (bottom of
	 * the stack) and memoises key, bytes and length together. setMaxKey replaces only the key
	 * object, not the bytes and length used in comparisons.
	 */
	public comparableByteArray getMaxKey() {
		if(MAX_KEY!=null) {
			return MAX_KEY;
		}
		bTreeNode rootNode=allocateNode(bos());
		if(rootNode==null) {
			return null;
		}
		// An empty root yields null and leaves nothing memoised, so a later call reads the root
		// again.
		if(rootNode.getNumberOfKeys()==0) {
			deallocateNode(rootNode);
			return null;
		}
		MAX_KEY=rootNode.getMaxKey();
		maxKeyBytes=rootNode.getMaxKeyBytes();
		maxKeyLength=rootNode.getMaxKeyLength();
		deallocateNode(rootNode);
		return MAX_KEY;
	}
	public void setMaxKey(comparableByteArray max) {
		MAX_KEY=max;
	}
	
	/**
	 * When false, addKey returns false for a key already present. When true, the new entry goes
	 * after the existing equal keys with the next duplicate number.
	 */
	private boolean allowsDuplicates=false;
	
	/**
	 * Leaves cache, root node and node stack null; the public methods that check nodeStack return
	 * false or do nothing until a stack exists.
	 */
	public bTree() {}
	public bTree(bTreeNode rootNode) {
		this(rootNode,SYNKRONIX_TYPE,false,false);
	}
	public bTree(bTreeNode rootNode,boolean allowsDuplicates) {
		this(rootNode,SYNKRONIX_TYPE,allowsDuplicates,false);
	}
	public bTree(bTreeNode rootNode,int type) {
		this(rootNode,type,false,false);
	}
	public bTree(bTreeNode rootNode,int type,boolean allowsDuplicates) {
		this(rootNode,type,allowsDuplicates,false);
	}
	/**
	 * readOnlyCaching makes every dirty release write the node at once instead of leaving it dirty
	 * in the cache until eviction or flush.
	 */
	public bTree(bTreeNode rootNode,int type,boolean allowsDuplicates,boolean readOnlyCaching) {
		readOnlyCache=readOnlyCaching;
		int percent=DEFAULT_PERCENT;
		int CACHE_SIZE=CACHE_100_PERCENT_SIZE;
		String cacheVar=null;
		// Any failure to read the IDXCACHE parameter leaves the 100 percent default of 32 nodes.
		try {
			cacheVar=RuntimeEnvironment.getGlobalParameter("IDXCACHE");
		} catch(Throwable t) {}
		if(cacheVar!=null) {
			try {
				percent=Integer.valueOf(cacheVar);
			} catch(Throwable t) {}
			// Example: "50" gives 32*0.5 = 16 nodes and "150" gives 48. "0" or a negative value
			// gives 0, which turns caching off. An unparsable value keeps percent at 100 and so
			// gives 32.
			CACHE_SIZE=percent<=0?0:(int)(((float)CACHE_100_PERCENT_SIZE)*((float)percent/100f));
		}
		cache=new BTreeCache(CACHE_SIZE);
		this.type=type;
		this.allowsDuplicates=allowsDuplicates;
		// The root's location becomes the first stack entry; bos() returns it as the starting
		// point of every later walk from the root.
		Object loc=rootNode.getLocation();
		if(loc instanceof comparableByteArray) {
			loc=((comparableByteArray)loc).copy();
		}
		push(loc);
		// Kept as a factory: the cache calls its newInstance and getNode to create or load every
		// other node.
		this.rootNode=rootNode;
	}
	/**
	 * Writes back every dirty cached node and empties the cache; setRootLocation calls it before
	 * switching roots.
	 */
	public final void flushCache() {
		cache.flush();
	}
	
	/**
	 * Maps locations to loaded nodes, each with a reference count and a use priority. When full,
	 * it evicts the unreferenced node with the lowest priority. Released node objects are pooled,
	 * up to 200 of them, and reused by getNode(location,tempNode).
	 */
	class BTreeCache {
		private int size;
		private final java.util.Vector<bTreeNode> freeNodes=new java.util.Vector<bTreeNode>();
		public BTreeCache(int size) {
			cache=new java.util.Hashtable<Object,bTreeNode>(size);
			this.size=size;
		}
		public final int getCacheSize() {
			return size;
		}
		Hashtable<Object,bTreeNode> cache=null;
		/**
		 * Writes each dirty node, frees it and pools it, whatever its reference count, then clears
		 * the map.
		 */
		public final void flush() {
			
			Enumeration<bTreeNode> elements=cache.elements();
			bTreeNode treeNode;
			while(elements.hasMoreElements()) {
				treeNode=elements.nextElement();
				if(treeNode!=null) {
					if(treeNode.isDirty()) {
						treeNode.setNode();
					}
					treeNode.free();
					if(freeNodes.size()<200) {
						freeNodes.addElement(treeNode);
					}
				}
			}
			cache.clear();
			
		}
		/**
		 * Scans for the smallest priority among nodes with reference count 0; the strict
		 * comparison keeps the first one found on ties, and a node whose priority is 500000 or
		 * more is never chosen. Returns false when every cached node is in use.
		 */
		private final boolean flushLowestPriorityNonReferencedNodes() {
			int referenceCount;
			int priority;
			Object location;
			int lowestPriority=500000;
			bTreeNode lowestPriorityNode=null;
			Enumeration<bTreeNode> elements=cache.elements();
			bTreeNode treeNode;
			while(elements.hasMoreElements()) {
				treeNode=elements.nextElement();
				referenceCount=treeNode.getReferenceCount();
				if(referenceCount==0) {
					priority=treeNode.getPriority();
					if(priority<lowestPriority) {
						lowestPriority=priority;
						lowestPriorityNode=treeNode;
					}
				}
			}
			if(lowestPriorityNode!=null) {
				location=lowestPriorityNode.getLocation();
				if(lowestPriorityNode.isDirty()) {
					lowestPriorityNode.setNode();
				}
				lowestPriorityNode.free();
				if(freeNodes.size()<200) {
					freeNodes.addElement(lowestPriorityNode);
				}
				cache.remove(location);
				return true;	
			}
			return false;
		}
		/**
		 * With useLocation false a fresh node is created and cached under its own new location.
		 * With true the cache is checked first, and on a miss the node is loaded, into a pooled
		 * object when one is available.
		 */
		public final bTreeNode allocate(Object location,boolean useLocation) {
			bTreeNode newNode=null;
			boolean inCache=false;
			if(!useLocation) {
				int last=freeNodes.size()-1;
				if(last>=0) {
					freeNodes.removeElementAt(last);
				}
				newNode=rootNode.newInstance();
				location=newNode.getLocation();
			} else {
				newNode=cache.get(location);
				if(newNode==null) {
					int last=freeNodes.size()-1;
					if(last>=0) {
						bTreeNode tempNode=freeNodes.elementAt(last);
						freeNodes.removeElementAt(last);
						newNode=rootNode.getNode(location,tempNode);
					} else {
						newNode=rootNode.getNode(location);
					}
				} else {
					inCache=true;
				}
			}
			if(!inCache) {
				int cacheSize=getCacheSize();
				if(cacheSize>0) {
					// When the cache is full and nothing can be evicted, the node is returned
					// without being cached; deallocate then finds it absent and frees it on
					// release.
					if(cacheSize==cache.size()) {
						if(flushLowestPriorityNonReferencedNodes()) {
							cache.put(location,newNode);
						}
					} else {
						cache.put(location,newNode);
					}
				}
			}
			// Each allocation raises the node's priority, so often used nodes such as the root
			// outlast others at eviction, and raises its reference count, which deallocate lowers
			// again.
			newNode.increasePriority();
			newNode.increaseReferenceCount();			
			return newNode;
		}
		public final boolean deallocate(bTreeNode treeNode) {
			return deallocate(treeNode,false);
		}
		/**
		 * Returns true only when the node was the cached entry for its location. An uncached node
		 * is written if makeDirty is set, then freed and pooled. A cached one has its count
		 * lowered and is marked dirty, to be written on eviction or flush.
		 */
		public final boolean deallocate(bTreeNode treeNode,boolean makeDirty) {
			// In read-only caching mode the change is written now and the node is then handled as
			// clean.
			if(makeDirty && readOnlyCache) {
				treeNode.setNode();
				makeDirty=false;
			}
			int referenceCount=0;
			int cacheSize=getCacheSize();
			Object location=treeNode.getLocation();
			// Identity check: a different object cached under the same location counts as not
			// cached, so this copy is written and freed directly.
			if(location==null || cacheSize<=0 || cache.get(location)!=treeNode) { // node not in cache
				if(makeDirty) {
					treeNode.setNode();
				}
				treeNode.free();
				if(freeNodes.size()<200) {
					freeNodes.addElement(treeNode);
				}
				return false;
			}
			referenceCount=treeNode.getReferenceCount()-1;
			// A node that has lost all its keys leaves the cache when its last reference is
			// released; this is how merged-away and collapsed nodes are dropped.
			if(referenceCount==0 && treeNode.getNumberOfKeys()==0) { // deleted node
				if(makeDirty) {
					treeNode.setNode();
				}
				treeNode.free();
				if(freeNodes.size()<200) {
					freeNodes.addElement(treeNode);
				}
				cache.remove(location);
				return true;
			}
			treeNode.setReferenceCount(referenceCount);
			if(makeDirty) {
				treeNode.setDirty(true);
			}
			return true;
		}
		@Override
		public final String toString() {
			return "A bunch of cache values";
		}
	}
	private BTreeCache cache=null;
	/**
	 * Only the no-argument constructor keeps this default; the other constructors set it from
	 * their argument.
	 */
	private boolean readOnlyCache=true;
	private bTreeNode rootNode=null;
	
	/**
	 * Incremented only for the first split started by addKeyAtCursor and for each redistribute
	 * started by deleteKey; recursive calls are not counted.
	 */
	private long numberOfSplits=0;
	private long numberOfRedistributes=0;
	
	/**
	 * Creates a new node. It is flagged as root when the stack is empty or its location hash
	 * equals the current root location's hash.
	 */
	private final bTreeNode allocateNode() {
		if(rootNode==null) {
			return null;
		}
		Object rootLocation=bos();
		bTreeNode newNode=cache.allocate(null,false);
		newNode.setRoot((rootLocation==null || rootLocation.hashCode()==newNode.getLocation().hashCode()));
		return newNode;
	}
	/**
	 * Returns null for a null location, so allocateNode(pop()) and allocateNode(tos()) on an empty
	 * stack end the upward walks.
	 */
	private final bTreeNode allocateNode(Object location) {
		if(rootNode==null || location==null) {
			return null;
		}
		Object rootLocation=bos();
		bTreeNode newNode=cache.allocate(location,true);
		newNode.setRoot((rootLocation==null || rootLocation.hashCode()==location.hashCode()));
		return newNode;
	}
	private final void deallocateNode(bTreeNode node) {
		deallocateNode(node,false); 
	}
	/**
	 * Tolerates null, so callers can release the result of a failed allocateNode without a check.
	 */
	private final void deallocateNode(bTreeNode node,boolean makeDirty) {
		if(node==null) {
			return;
		}
		cache.deallocate(node,makeDirty);
	}

	/**
	 * Puts the last key of the child into the parent at parentIndex, with that child as its
	 * pointer. In the default layout the key moves up, and the child it carried becomes the node's
	 * rightmost child. In the MF/ACU layout the key stays in the child and a copy goes up. Returns
	 * false when the parent is full.
	 */
	private final boolean advanceRightChildKey(bTreeNode parent,bTreeNode leftChildOfParentKey,int parentIndex) {
		comparableByteArray tempKey;
		Object loc;
		long dupCount;
		int numKeys=leftChildOfParentKey.getNumberOfKeys();
		int keyNumber=numKeys-1;
		tempKey=leftChildOfParentKey.getKey(keyNumber);
		dupCount=leftChildOfParentKey.getDuplicateCount(keyNumber);
		if(type==MF_TYPE || type==ACU_TYPE) { // tightly linked list of leaf data, no special child store
		} else {
			leftChildOfParentKey.setChild(numKeys,leftChildOfParentKey.getChild(keyNumber));
			leftChildOfParentKey.deleteKey(keyNumber);
		}
		loc=leftChildOfParentKey.getLocation();
		return parent.addKey(tempKey,loc,parentIndex,dupCount);
	}
	/**
	 * Takes the first key of the right node up into the parent as the new separator for the left
	 * node. Its child is appended to the left node: paired with the key in the MF/ACU layout, as
	 * the rightmost child otherwise. The key is deleted from the right node even when the parent
	 * refuses it.
	 */
	private final boolean advanceLeftChildKey(bTreeNode parent,bTreeNode leftChildOfParentKey,bTreeNode rightChildOfParentKey,int parentIndex) {
		comparableByteArray tempKey;
		Object tempData;
		Object loc;
		long dupCount;
		int numKeys=leftChildOfParentKey.getNumberOfKeys();
		tempKey=rightChildOfParentKey.getKey(0);
		dupCount=rightChildOfParentKey.getDuplicateCount(0);
		tempData=rightChildOfParentKey.getChild(0);
		if(type==MF_TYPE || type==ACU_TYPE) { // tightly linked list of leaf data, no special child store
			leftChildOfParentKey.addKey(tempKey,tempData,-1,dupCount);
		} else {
			leftChildOfParentKey.setChild(numKeys,tempData);
		}
		loc=leftChildOfParentKey.getLocation();
		if(!parent.addKey(tempKey,loc,parentIndex,dupCount)) {
			rightChildOfParentKey.deleteKey(0);
			return false;
		}
		rightChildOfParentKey.deleteKey(0);
		return true;
	}
	/**
	 * Pulls separator keyNumber down out of the parent and gives it the last child of the left
	 * node: in the MF/ACU layout that child's key is deleted from the left node too. It is
	 * inserted in curNode at the front (rightToLeft false) or in key order (index -1). Always
	 * returns true.
	 */
	private final boolean moveFromParent(bTreeNode parent,bTreeNode leftChildOfParentKey,bTreeNode curNode,int keyNumber,boolean rightToLeft) {
		comparableByteArray tempKey=parent.getKey(keyNumber);
		long dupCount=parent.getDuplicateCount(keyNumber);
		Object tempData=null;
		int leftNumKeys=leftChildOfParentKey.getNumberOfKeys();
		if(type==MF_TYPE || type==ACU_TYPE) { // tightly linked list of leaf data, no special child store
			tempData=leftChildOfParentKey.getChild(leftNumKeys-1);
		} else {
			tempData=leftChildOfParentKey.getChild(leftNumKeys);
		}
		parent.deleteKey(keyNumber);
		if(type==MF_TYPE || type==ACU_TYPE) { // tightly linked list of leaf data, no special child store
			leftChildOfParentKey.deleteKey(leftNumKeys-1);
		}
		if(!rightToLeft) {
			curNode.addKey(tempKey,tempData,0,dupCount);
		} else {
			curNode.addKey(tempKey,tempData,-1,dupCount);
		}
		return true;
	}
	/**
	 * Moves the last numberOfKeys keys of sourceNode to the front of destNode. keyNum stays fixed
	 * because each delete shifts the next key into it. Example: a source of 5 keys moving 2 gives
	 * keyNum 3, so source keys 3 and 4 become dest keys 0 and 1. On refusal the keys already moved
	 * go back, leaving both nodes as before.
	 */
	private final boolean moveFromLeftSibling(bTreeNode destNode,bTreeNode sourceNode,int numberOfKeys) {
		if(numberOfKeys<0 || numberOfKeys>sourceNode.getNumberOfKeys()) { // moving no keys succeeds
			return false;
		}
		int keyNum=sourceNode.getNumberOfKeys()-numberOfKeys;
		for(int count=0;count<numberOfKeys;count++) {
			// in front, in order, so equal keys keep their order
			if(!destNode.addKey(sourceNode,keyNum,count)) {
				// an ACU node fills by bytes, so it may be full first: the keys moved go back
				for(int back=0;back<count;back++) {
					sourceNode.addKey(destNode,0,keyNum+back);
					destNode.deleteKey(0);
				}
				return false;
			}
			sourceNode.deleteKey(keyNum);
		}
		
		return true;
	}
	/**
	 * Delegates to the node's own moveFrom; unlike moveFromLeftSibling, a count of zero returns
	 * false.
	 */
	private final boolean moveFromRightSibling(bTreeNode destNode,bTreeNode sourceNode,int numberOfKeys) {
		if(numberOfKeys<=0 || numberOfKeys>sourceNode.getNumberOfKeys()) {
			return false;
		}
		destNode.moveFrom(sourceNode,numberOfKeys);
		return true;
	}
	/**
	 * Rebalances the node on top of the stack after it fell below minimum; its parent is the entry
	 * below it. A root is kept or collapsed into its only child. Otherwise the node merges with a
	 * sibling that is at or below minimum, recursing when the parent then falls below minimum, or
	 * borrows one key through the parent. The method ends with the surviving node's location
	 * pushed back.
	 */
	private final void redistribute() {

		bTreeNode parent;
		bTreeNode tempNode;
		bTreeNode curNode;
		int numberOfKeys;
		int curIndex;
	                                          
		// Called for its side effect: it fills maxKeyBytes and maxKeyLength, which the root test
		// below compares against.
		comparableByteArray maxKey=getMaxKey();
		curNode=allocateNode(pop());
		if(curNode==null) {
			return;
		}
		Object parentLoc=tos();
		if(parentLoc==null) {
			// pop the root
			curNode.setRoot(true);
			if(curNode.isLeaf()) {
				// must be the only node in the tree
				push(curNode);
				deallocateNode(curNode);
				return;
			}
			if(type==MF_TYPE || type==ACU_TYPE) {
				// An MF/ACU root left with only the maximum key is collapsed: the child under that
				// key becomes the root, and the tree height drops by one.
				if(((curNode.getNumberOfKeys()==1) && (maxKey!=null) && (curNode.compareKey(0,maxKeyBytes,0,maxKeyLength,false)==0))) {
					Object rootLoc=curNode.getChild(0);
					curNode.deleteKey(0);
					// The old root is written empty, so on release the cache drops it because it
					// holds no keys and no references.
					curNode.setNode();
					curNode.setRoot(false);
					deallocateNode(curNode);
					tempNode=allocateNode(rootLoc);
					tempNode.setRoot(true);
					// A negative total height means unknown (getHeight then uses the node height),
					// and the h>0 guard keeps 0 from turning into -1.
					int h=tempNode.getTotalHeightOfTree();
					if(h>0) {
						tempNode.setTotalHeightOfTree(h-1);
					}
					deallocateNode(tempNode,true);
					// The stack is empty after the pop, so this makes the new root the bottom
					// entry returned by bos().
					push(rootLoc);
					return;
				}
			} else if(curNode.getNumberOfKeys()==0) {
				Object rootLoc=curNode.getChild(0);
				curNode.setChild(0,(Object)null);
				tempNode=allocateNode(rootLoc);
				curNode.setNode();
				curNode.setRoot(false);
				deallocateNode(curNode);
				tempNode.setRoot(true);
				int h=tempNode.getTotalHeightOfTree();
				if(h>0) {
					tempNode.setTotalHeightOfTree(h-1);
				}
				deallocateNode(tempNode,true);
				push(rootLoc);
				return;
			}
			push(curNode);
			deallocateNode(curNode);
			return;
		} else {
			parent=allocateNode(parentLoc);
		}

		// Slot of curNode among the parent's children; slot 0 has no left sibling, so the right
		// sibling is used there.
		curIndex=parent.findKeyWithChild(curNode);

		if(curIndex==0) {
			tempNode=allocateNode(parent.getChild(1));
			// Check if we can do a left move with right sibling
			numberOfKeys=tempNode.getNumberOfKeys();
			// Merge: curNode's keys all go to the front of the right sibling. The default layout
			// first brings the separator down; the MF/ACU layout just drops it, since the child
			// already holds that last key.
			if(tempNode.isBelowOrAtMinimum()) { // either move the key in parent down or set a new key in parent
				if(type!=MF_TYPE && type!=ACU_TYPE) { // use parent key
					moveFromParent(parent,curNode,tempNode,0,false);
				} else {
					parent.deleteKey(0);
				}
				if(!moveFromLeftSibling(tempNode,curNode,curNode.getNumberOfKeys())) {
					advanceRightChildKey(parent,curNode,0); // curNode stays, so its key goes back
				}
				Object tempNodeLoc=tempNode.getLocation();
				// Read before release, since after the release the parent object may be freed and
				// pooled.
				boolean rval=parent.isBelowMinimum();
				deallocateNode(parent,true);
				deallocateNode(curNode,true);
				deallocateNode(tempNode,true);
				if(rval) {
					// curNode was popped at the start, so the parent is now on top and the
					// recursive call rebalances it.
					redistribute();
				}
				if(!tempNodeLoc.equals(tos())) { // we don't want to push the parent
					push(tempNodeLoc);
				}
				return;
			} else { // do a move up with sibling node
				if(type!=MF_TYPE && type!=ACU_TYPE) { // use parent key
					moveFromParent(parent,curNode,curNode,0,true);
				} else {
					parent.deleteKey(0);
				}
				advanceLeftChildKey(parent,curNode,tempNode,0);
				Object curNodeLoc=curNode.getLocation();
				deallocateNode(tempNode,true); // both nodes may be dirty and need to be updated
				deallocateNode(curNode,true);
				deallocateNode(parent,true); // we don't want to push the parent
				push(curNodeLoc);
				return;
			}

		} else {
			// Any other slot has a left sibling, which is checked instead.
			tempNode=allocateNode(parent.getChild(curIndex-1));
			// Check if we can do a right move with left sibling
			numberOfKeys=tempNode.getNumberOfKeys();
			// numberOfKeys was read before any change, and neither branch below removes keys from
			// tempNode, so the whole left sibling moves into curNode.
			if(tempNode.isBelowOrAtMinimum()) { // either move the key in parent down or set a new key in parent
				if(type!=MF_TYPE && type!=ACU_TYPE) { // use parent key
					moveFromParent(parent,tempNode,curNode,curIndex-1,false);
				} else {
					parent.deleteKey(curIndex-1);
				}
				if(!moveFromLeftSibling(curNode,tempNode,numberOfKeys)) {
					advanceRightChildKey(parent,tempNode,curIndex-1); // tempNode stays, so its key goes back
				}
				Object curNodeLoc=curNode.getLocation();
				boolean rval=parent.isBelowMinimum();
				deallocateNode(parent,true);
				deallocateNode(tempNode,true);
				deallocateNode(curNode,true);
				if(rval) {
					redistribute();
				}
				if(!curNodeLoc.equals(tos())) { // we don't want to push the parent
					push(curNodeLoc);
				}
				return;
			} else { // do a move up with sibling node
				// Borrow from the left sibling in either layout: the separator comes down to the
				// front of curNode with the left node's last child, and the left node's new last
				// key goes up as the separator.
				moveFromParent(parent,tempNode,curNode,curIndex-1,false);
				advanceRightChildKey(parent,tempNode,curIndex-1);
				Object curNodeLoc=curNode.getLocation();
				// nodes may need to be updated
				deallocateNode(tempNode,true);
				deallocateNode(curNode,true);
				deallocateNode(parent,true);
				push(curNodeLoc);
				return;
			}
		}

	}
	/**
	 * Data that is null or not a comparableByteArray throws inside toByteArray or the cast and so
	 * becomes null data bytes.
	 */
	private final void split(comparableByteArray additionalKey,Object additionalData,long duplicateKeyCount,int height,int index) {
		byte[] keyBytes=additionalKey.toByteArray();
		byte[] dataBytes;
		try {
			dataBytes=((comparableByteArray)additionalData).toByteArray();
		} catch(Exception e1) {
			dataBytes=null;
		}
		split(keyBytes,dataBytes,duplicateKeyCount,height,index);
	}
	// index: where the additional key goes among curNode's keys, -1 (or out of range) for key order
	private final void split(byte[] additionalKey,byte[] additionalData,long duplicateKeyCount,int height,int index) {
		bTreeNode curNode;
		bTreeNode newNode;
		bTreeNode parent;
		int numKeys;
		comparableByteArray tempKey;
		long dupCount;
		int parentIndex;
		Object loc;
		
		comparableByteArray maxKey=getMaxKey();

		curNode=allocateNode(pop());
		if(curNode==null) {
			return;
		}
		parent=allocateNode(tos());
		// No parent means curNode is the root. The new root points to it (with the maximum key in
		// the MF/ACU layout), is one level higher, and adds one to the total height when that is
		// known.
		if(parent==null) { // must be root node
			parent=allocateNode();
			loc=curNode.getLocation();
			if(type==MF_TYPE || type==ACU_TYPE) { // MicroFocus ISAM layout
				parent.addKey(maxKey,loc);
			} else { // Synkronix/Omniramp layout - old librarian
				parent.setChild(0,loc);
			}
			parent.setHeight(curNode.getHeight()+1);
			int ht=parent.getTotalHeightOfTree();
			if(ht>=0) {
				parent.setTotalHeightOfTree(ht+1);
			}
			curNode.setRoot(false);
			parent.setRoot(true);
			parent.setLeaf(false);
			// curNode was popped, so the new root becomes the bottom of the stack and so the root
			// for later walks.
			this.push(parent);
		}
		newNode=allocateNode();
		// height 0 marks a leaf; each recursive split one level up raises it by one.
		newNode.setLeaf(height==0);
		newNode.setHeight(height);
		// move right half to newNode
		int minKeys=curNode.getNumberOfKeys()/2;
		// at its index, so equal keys keep their order; past the keys moved it goes to curNode
		boolean known=index>=0 && index<=curNode.getNumberOfKeys();
		moveFromRightSibling(newNode,curNode,minKeys+1);
		if(known && index>minKeys+1) {
			curNode.addKey(additionalKey,0,additionalKey.length,additionalData,0,index-minKeys-1,duplicateKeyCount);
		} else {
			// add the next key to new node
			newNode.addKey(additionalKey,0,additionalKey.length,additionalData,0,known?index:-1,duplicateKeyCount);
			// move the last key of newNode into curNode: in front, or in key order when it may be the additional key
			curNode.addKey(newNode,newNode.getNumberOfKeys()-1,known?0:-1);
			newNode.deleteKey(newNode.getNumberOfKeys()-1);
		}

		// Key and duplicate count are taken before advanceRightChildKey, which in the default
		// layout removes the key from newNode even when the parent refuses it; the recursive split
		// needs them.
		numKeys=newNode.getNumberOfKeys();
		tempKey=newNode.getKey(numKeys-1);
		dupCount=newNode.getDuplicateCount(numKeys-1);

		parentIndex=parent.findKeyWithChild(curNode);
		// The parent is full. It is split in turn with the separator and newNode's location at
		// parentIndex, after these nodes are released dirty so the recursion reloads them.
		// curNode's location is then pushed back so the stack ends at it again.
		if(!this.advanceRightChildKey(parent,newNode,parentIndex)) {
			height++;
			Object newNodeLoc=newNode.getLocation();
			Object curNodeLoc=curNode.getLocation();
			deallocateNode(curNode,true);
			deallocateNode(parent,true);
			deallocateNode(newNode,true);
			split(tempKey,newNodeLoc,dupCount,height,parentIndex);
			push(curNodeLoc);
			return;
		}
		// The stack again ends at curNode, below its parent, ready for the re-seek in
		// addKeyAtCursor.
		this.push(curNode);
		deallocateNode(curNode,true); // records should be loaded in newly advanced key index value above
		deallocateNode(parent,true);  // needs marking dirty in cache to make this move stick
		deallocateNode(newNode,true); // mark dirty to write these changes
	}
	public long getNumberOfSplits() {
		return numberOfSplits;
	}
	public long getNumberOfRedistributes() {
		return numberOfRedistributes;
	}
	// Leaf key delete for the MF and ACU layouts; a new last key is carried up into the parents
	private final void mf_delete(int curIndex) {
		bTreeNode curNode;
		int lastKey;
		int parentKeyIndex;
		saveState();
		curNode=allocateNode(pop());
		lastKey=curNode.getNumberOfKeys()-1;
		curNode.deleteKey(curIndex);
		if(curIndex!=lastKey || (curIndex==0 && curNode.isRoot())) {
			this.clearSavedState();
			this.push(curNode);
			deallocateNode(curNode,true);
			return;
		}
		// Written at once because the climb below releases nodes without the dirty flag.
		curNode.setNode();
		bTreeNode parent;
		comparableByteArray tempKey;
		lastKey=lastKey-1;
		boolean isMaxKey=false;
		parent=allocateNode(tos());
		comparableByteArray maxKey=getMaxKey();
		while(parent!=null) {
			parentKeyIndex=parent.findKeyWithChild(curNode);
			// A separator equal to the maximum key bounds the whole subtree and is never replaced.
			isMaxKey=((maxKey!=null) && (parent.compareKey(parentKeyIndex,maxKeyBytes,0,maxKeyLength,false)==0));
			if(isMaxKey || lastKey<0) {
				break;
			}
			tempKey=curNode.getKey(lastKey);
			parent.setKey(parentKeyIndex,tempKey);
			parent.setNode();
			deallocateNode(curNode);
			pop();
			curNode=parent;
			parent=allocateNode(tos());
			lastKey=curNode.getNumberOfKeys()-1;
			if(parentKeyIndex!=lastKey) {
				break;
			}
		}
		if(parent!=null) {
			deallocateNode(parent);
		}
		deallocateNode(curNode);
		// Undoes the pops made during the climb, so the stack again ends at the leaf.
		restoreState();
	}
	/**
	 * Deletes key curIndex of the node on top of the stack. For an index node, the separator is
	 * replaced by the first key of the right subtree's leftmost leaf, and that key's data becomes
	 * the rightmost child of the left subtree's rightmost leaf. For a leaf, the key is simply
	 * removed. Either way, a leaf left below minimum is rebalanced.
	 */
	private final boolean deleteKey(comparableByteArray key,int curIndex) {
		bTreeNode curNode=allocateNode(tos());
		if(curNode==null) {
			return false;
		}
		bTreeNode rightChildNode;
		bTreeNode leftChildNode;
		bTreeNode leftMostSuccessorOfRightChildNode;
		bTreeNode rightMostPredecessorOfLeftChildNode;
		comparableByteArray tempKey;
		Object tempData;
		Object loc;
		if(!curNode.isLeaf()) {
			int tempIndex=curIndex;
			rightChildNode=allocateNode(curNode.getChild(tempIndex+1));
			// The path to the successor leaf is pushed so that redistribute, which pops the top,
			// finds that leaf and its parents.
			push(rightChildNode);
			leftChildNode=allocateNode(curNode.getChild(tempIndex));
			curNode.deleteKey(tempIndex);
			leftMostSuccessorOfRightChildNode=rightChildNode;
			while(!(leftMostSuccessorOfRightChildNode.isLeaf())) {
				loc=leftMostSuccessorOfRightChildNode.getChild(0);
				deallocateNode(leftMostSuccessorOfRightChildNode);
				leftMostSuccessorOfRightChildNode=allocateNode(loc);
				push(leftMostSuccessorOfRightChildNode);
			}
			tempKey=leftMostSuccessorOfRightChildNode.getKey(0);
			tempData=leftMostSuccessorOfRightChildNode.getChild(0);
			leftMostSuccessorOfRightChildNode.deleteKey(0);
			// The successor was key 0 of its leaf, so the cursor points at that slot.
			cursorPosition=0;
			loc=leftChildNode.getLocation();
			curNode.addKey(tempKey,loc,tempIndex);
			rightMostPredecessorOfLeftChildNode=leftChildNode;
			while(!(rightMostPredecessorOfLeftChildNode.isLeaf())) {
				loc=rightMostPredecessorOfLeftChildNode.getChild(rightMostPredecessorOfLeftChildNode.getNumberOfKeys());
				deallocateNode(rightMostPredecessorOfLeftChildNode);
				rightMostPredecessorOfLeftChildNode=allocateNode(loc);
			}
			rightMostPredecessorOfLeftChildNode.setChild(rightMostPredecessorOfLeftChildNode.getNumberOfKeys(),tempData);
			deallocateNode(curNode,true);
			deallocateNode(rightMostPredecessorOfLeftChildNode,true);
			if(leftMostSuccessorOfRightChildNode.isBelowMinimum()) {
			   deallocateNode(leftMostSuccessorOfRightChildNode,true);
				numberOfRedistributes++;
				redistribute();
			} else {
				deallocateNode(leftMostSuccessorOfRightChildNode,true);
			}
		} else {
			boolean makeDirty=false;
			if(type==MF_TYPE || type==ACU_TYPE) { // MicroFocus ISAM layout
				mf_delete(curIndex);
			} else {
				curNode.deleteKey(curIndex);
				makeDirty=true;
			}
			// A root leaf may hold any number of keys, so it is never rebalanced.
			if(!curNode.isBelowMinimum() || (curNode.isRoot() && curNode.isLeaf())) {
				deallocateNode(curNode,makeDirty);
			} else {
				// Released first, because redistribute reloads the node by the location on the
				// stack.
				deallocateNode(curNode,makeDirty);
				numberOfRedistributes++;
				redistribute();
			}
		}
		return true;
	}
	public final boolean addKey(comparableByteArray key,Object discreteData) {
		return addKey(key,discreteData,1);
	}
	/**
	 * Seeks the key; when absent, the seek leaves the cursor at the insertion point. With
	 * duplicates, the cursor moves past every equal key and the count continues their numbering.
	 * Example: existing duplicates 1, 2, 3 give the new entry 4. A result of 0 or less keeps the
	 * caller's count.
	 */
	public final boolean addKey(comparableByteArray key,Object discreteData,long duplicateKeyCount) {
		
		boolean result;

		if(nodeStack==null || key==null) {
			return false;
		}

		byte[] keyBytes=key.toByteArray();
		// PackedDecimalP keys have the two nibbles of each byte swapped, for example 0x1C becomes
		// 0xC1. seekToKey and addKeyAtCursor apply the same swap, so stored and searched bytes
		// match.
		if(key instanceof PackedDecimalP) {
			for(int i=0;i<keyBytes.length;i++) {
				keyBytes[i]=(byte)((((int)keyBytes[i]&0xff)<<4)|(((int)keyBytes[i]&0xff)>>4));
			}
		}
		if(seekToKey(keyBytes)) {
			if(!allowsDuplicates) {
				return false;
			}
			long lastDupNumberFound=seekToNextNonDuplicateKey(keyBytes);
			// continue numbering after the last duplicate found
			if(lastDupNumberFound>0) {
				duplicateKeyCount=lastDupNumberFound+1;
			}
		}
		result=this.addKeyAtCursor(keyBytes,discreteData,duplicateKeyCount);
		return(result);
	}
	public final boolean addKeyAtCursor(comparableByteArray key,Object discreteData,long duplicateKeyCount) {
		if(nodeStack==null || key==null) {
			return false;
		}
		byte[] keyBytes=key.toByteArray();
		if(key instanceof PackedDecimalP) {
			for(int i=0;i<keyBytes.length;i++) {
				keyBytes[i]=(byte)((((int)keyBytes[i]&0xff)<<4)|(((int)keyBytes[i]&0xff)>>4));
			}
		}
		return addKeyAtCursor(keyBytes,discreteData,duplicateKeyCount);
	}
	
	/**
	 * Inserts at cursorPosition in the node on top of the stack, so a seek must have placed the
	 * cursor first. A full node is split with the cursor as the insert index, and the key is then
	 * sought again with its data so the cursor lands on the new entry.
	 */
	public final boolean addKeyAtCursor(byte[] keyBytes,Object discreteData,long duplicateKeyCount) {
		int startOffset=0;
		bTreeNode curNode=allocateNode(tos());
		if(curNode==null) {
			return false;
		}
		// An empty ACU root leaf first receives the maximum key with file pointer 0 and a total
		// height of 1, so the data always stays below that trailing key.
		if(type==ACU_TYPE && curNode.isRoot() && curNode.isLeaf()) {
			if(curNode.getNumberOfKeys()==0) {
				curNode.addKey(curNode.getMaxKey(),new ACUFilePointer(0L));
				curNode.setTotalHeightOfTree(1);
			}
				
		}
		byte[] dataBytes;
		try {
			// Non-comparableByteArray data, including null, is stored as null data bytes.
			dataBytes=((comparableByteArray)discreteData).toByteArray();
		}catch(Exception e1) {
			dataBytes=null;
		}
		if(!curNode.addKey(keyBytes,startOffset,keyBytes.length,dataBytes,0,cursorPosition,duplicateKeyCount)) {
			deallocateNode(curNode);
			numberOfSplits++;
			split(keyBytes,dataBytes,duplicateKeyCount,0,cursorPosition);
			seekToKeyWithChild(keyBytes,dataBytes);
		} else {
			deallocateNode(curNode,true);
		}
		return true;
	}
	/**
	 * Notes the next key and its child, deletes the key under the cursor, then seeks back to that
	 * next entry; when there was none, it goes to the end.
	 */
	public final boolean deleteCurrentKey() {
		if(isAtEnd){
			return false;
		}
		comparableByteArray nextKey=null;
		Object nextChild=null;
		boolean rval;
		// Looks one step ahead; the next key is only remembered when its slot has a child, because
		// seekToKeyWithChild needs both.
		if(this.seekToNext()) {
			bTreeNode node=allocateNode(tos());
			nextChild=node.getChild(cursorPosition);
			deallocateNode(node);
			if(nextChild!=null) {
				nextKey=this.getCurrentKey();
			}
			this.seekToPrevious();
		} else {
			this.seekToPrevious();
		}
		bTreeNode node=allocateNode(tos());
		if(node==null) {
			return false;
		}
		comparableByteArray key=null;
		int index=cursorPosition;
		// In the default layout, a cursor equal to the key count means the separator held in an
		// ancestor.
		if(type==MF_TYPE || type==ACU_TYPE || cursorPosition!=node.getNumberOfKeys()) {
			key=node.getKey(cursorPosition);
		} else {
			// cursor is past the last key of the node: take the key from the nearest ancestor that has one
			pop();
			bTreeNode parent=null;
			while(true) {
		    	// Climbs until the node is not its parent's last child; the parent's key at that
		    	// index is the separator that follows the subtree.
		    	parent=allocateNode(pop());
	    		index=parent.findKeyWithChild(node);
	    		deallocateNode(node);
	    		node=parent;
				if(index!=node.getNumberOfKeys()) {
					break;
				}
			}
			key=node.getKey(index);
			// deleteKey works on the node on top of the stack, so the ancestor holding the key is
			// pushed back.
			push(node);
		}
		deallocateNode(node);
		rval=deleteKey(key,index);
		if(rval) {
			if(nextChild!=null && nextKey!=null) {
				seekToKeyWithChild(nextKey,nextChild);
			} else {
				isAtEnd=false;
				seekToEnd();
			}
		}
		return rval;
	}
	/**
	 * Uses the total height stored in the root; when that is negative it uses the root's own
	 * height plus one, for example node height 2 gives 3. Returns 0 without a root.
	 */
	public final long getHeight() {
		bTreeNode root=allocateNode(bos());
		if(root==null) {
			return 0;
		}
		long h=root.getTotalHeightOfTree();
		if(h<0) {
			h=root.getHeight()+1;
		}
		deallocateNode(root);
		return h;
	}
	/**
	 * A cursor before the first entry is first moved to the beginning; an empty tree gives null.
	 */
	public final Object getData() {
		Object data=null;
		if(cursorPosition==-1) {
			seekToBeginning();
			if(cursorPosition==-1) {
				return(null);
			}
		}
		bTreeNode node=allocateNode(tos());
		if(node==null) {
			return null;
		}
		data=node.getData(cursorPosition);
		deallocateNode(node);
		return(data);
	}
	/**
	 * On a miss the cursor is restored. On a hit it stays on the key, and the data comes from the
	 * child at the node's current index set by the search.
	 */
	public final Object getData(comparableByteArray key) {
		Object data=null;
		bTreeNode currentNode;
		Object tempChild;
		boolean found=false;
		saveState();
		found=seekToKey(key);
		if(!found) {
			restoreState();
			return(null);
		}
		clearSavedState();
		currentNode=allocateNode(tos());
		tempChild=currentNode.getChild();
		data=currentNode.getData(tempChild);
		deallocateNode(currentNode);
		return(data);
	}
	/**
	 * Moves the cursor first, so the cursor stays advanced even when null is returned.
	 */
	public final Object getNextData() {
		bTreeNode currentNode;
		Object tempChild;
		if(!this.seekToNext()) {
			return(null);
		}
		currentNode=allocateNode(tos());
		if(currentNode==null) {
			return(null);
		}
		tempChild=currentNode.getChild(cursorPosition);
		if(tempChild==null) {
			deallocateNode(currentNode);
			return(null);
		}
		Object data=currentNode.getData(tempChild);
		deallocateNode(currentNode);
		return(data);
	}

	/**
	 * Returns the child stored in the cursor's slot of the current node, or null before the first
	 * entry.
	 */
	public final Object getCurrentNodeDataLocation() {
		Object data=null;
		if(cursorPosition<0) {
			return(null);
		}
		bTreeNode node=allocateNode(tos());
		if(node==null) {
			return(null);
		}
		data=node.getChild(cursorPosition);
		deallocateNode(node);
		return(data);
	}
	/**
	 * Replaces the child in the cursor's slot and releases the node as dirty, so the change gets
	 * written.
	 */
	public final boolean setCurrentNodeDataLocation(Object data) {
		if(cursorPosition<0) {
			return false;
		}
		bTreeNode node=allocateNode(tos());
		if(node==null) {
			return false;
		}
		node.setChild(cursorPosition,data);
		deallocateNode(node,true);
		return true;
	}
	public final Object getRootLocation() {
		return bos();
	}
	/**
	 * Flushes cached nodes before switching, then starts a new stack holding only the new root,
	 * with the cursor before the first entry.
	 */
	public final void setRootLocation(Object loc) {
		if(loc==null) {
			return;
		}
		this.flushCache();
		nodeStack=null;
		this.push(loc);
		cursorPosition=-1;
		isAtEnd=false;
	}
	
	/**
	 * -1 means before the first entry. Otherwise it is a slot in the node on top of nodeStack,
	 * whose entry 0 is the root.
	 */
	private int cursorPosition=-1;
	private boolean isAtEnd=false;
	private Object[] nodeStack=null;
	private int nodeStackSize=0;
	
	public final int getCursorPosition() {
		return cursorPosition;
	}
	public final boolean isAtBeginning() {
		return cursorPosition==-1;
	}
	public final boolean isAtEnd() {
		return isAtEnd;
	}
	/**
	 * Seeks the key only to read isAtEnd, then restores the cursor; an empty tree gives false.
	 */
	public final boolean isAtEnd(comparableByteArray key) {
		if(cursorPosition==-1) {
			seekToBeginning();
			if(cursorPosition==-1) {
				return false;
			}
		}
		saveState();
		seekToKey(key);
		boolean flag=isAtEnd;
		restoreState();
		return flag;		
	}
	/**
	 * Steps forward on a saved state and restores it, so the cursor does not move.
	 */
	public final boolean isNextAtEnd() {
		if(isAtEnd) {
			return true;
		}
		saveState();
		seekToNext();
		boolean flag=isAtEnd;
		restoreState();
		return flag;
	}
	/**
	 * Before the first entry this returns false, since there is nothing before it.
	 */
	public final boolean isPreviousAtBeginning() {
		if(cursorPosition==-1) {
			return false;
		}
		saveState();
		seekToPrevious();
		boolean flag=(cursorPosition==-1);
		restoreState();
		return flag;
	}
	/**
	 * When the step forward fails, the saved state is dropped rather than restored, so the cursor
	 * stays where seekToNext left it.
	 */
	public final boolean isNextKeyDuplicate() {
		if(this.isAtEnd) {
			return false;
		}
		comparableByteArray lastKey=getCurrentKey();
		if(lastKey==null) {
			return false;
		}
		saveState();
		if(!seekToNext()) {
			clearSavedState();
			return false;
		}
		comparableByteArray key=getCurrentKey();
		restoreState();
		if(key==null) {
			return false;
		}
		if(lastKey.supportsCompareBytes()) {
			byte[] bytes=key.toByteArray();
			return (lastKey.compareBytes(bytes,0,bytes.length,true)==0);
		}
		return (lastKey.compare(key,true)==0);
	}
	/**
	 * Pops the current node and moves to the next child of its parent, climbing while the node is
	 * its parent's last child. It then descends along first children, pushing the path, with the
	 * cursor at 0. Returns false once it reaches the root; by then the stack has been popped, so
	 * callers restore their copy.
	 */
	private boolean advanceCurNode() {
		bTreeNode curNode=null;
		bTreeNode parent=null;
		int index=0;
		int numKeys=0;
		if((curNode=allocateNode(pop()))==null) {
			return false;
		}
		if((parent=allocateNode(tos()))==null) {
			deallocateNode(curNode);
			return false;
		}
		index=parent.findKeyWithChild(curNode);
		numKeys=parent.getNumberOfKeys();
		// Example: a parent with 3 keys has its last child at index 2 in the MF/ACU layout and at
		// index 3 in the default layout; there the climb continues.
		if(!((type==MF_TYPE || type==ACU_TYPE) && index+1<numKeys) && !(type!=MF_TYPE && type!=ACU_TYPE && index+1<=numKeys)) {
			deallocateNode(curNode);
			deallocateNode(parent);
			return advanceCurNode();
		}
		Object loc;
		deallocateNode(curNode);
		curNode=allocateNode(parent.getChild(index+1));
		cursorPosition=0;
		while(!(curNode.isLeaf())) {
			loc=curNode.getChild(0);
			push(curNode);
			deallocateNode(curNode);
			curNode=allocateNode(loc);
		}
		push(curNode);
		deallocateNode(curNode);
		deallocateNode(parent);
		return true;
	}
	/**
	 * Mirror of advanceCurNode: moves to the previous child and descends along last children. The
	 * cursor ends at numKeys-1 in the MF/ACU layout. In the default layout it ends at numKeys, the
	 * slot that getCurrentKey resolves to the separator above that leaf.
	 */
	private boolean retreatCurNode() {
		bTreeNode curNode=null;
		bTreeNode parent=null;
		int index=0;
		Object loc;
		if((curNode=allocateNode(pop()))==null) {
			return false;
		}
		if((parent=allocateNode(tos()))==null) {
			deallocateNode(curNode);
			return false;
		}
		index=parent.findKeyWithChild(curNode);
		if(index-1>=0) {
			deallocateNode(curNode);
			curNode=allocateNode(parent.getChild(index-1));
			index=curNode.getNumberOfKeys();
			if(type==MF_TYPE || type==ACU_TYPE) {
				index--;
			}
			while(!(curNode.isLeaf())) {
				loc=curNode.getChild(index);
				push(curNode);
				deallocateNode(curNode);
				curNode=allocateNode(loc);
				index=curNode.getNumberOfKeys();
				if(type==MF_TYPE || type==ACU_TYPE) {
					index--;
				}
			}
			cursorPosition=index;
			push(curNode);
			deallocateNode(curNode);
			deallocateNode(parent);
			return true;
		}
		deallocateNode(curNode);
		deallocateNode(parent);
		return retreatCurNode();
	}
	/**
	 * Steps back within the node when it can, otherwise moves to the previous leaf. At the start,
	 * the stack is restored and the cursor set to -1.
	 */
	public final boolean seekToPrevious() {
		int stackSize;
		Object[] stack;
		boolean wasSaved;
		if(nodeStack==null || cursorPosition<0) {
			return false;
		}
		if(cursorPosition-1>=0) {
			cursorPosition--;
			isAtEnd=false;
			return true;
		}		
		stack=this.getCopyOfNodeStack();
		stackSize=nodeStackSize;
		wasSaved=isSaved;
		isSaved=true;
		if(!retreatCurNode()) {
			nodeStack=stack;
			nodeStackSize=stackSize;
			isSaved=wasSaved;
			cursorPosition=-1;
			isAtEnd=false;
			return false;
		}
		isSaved=wasSaved;
		isAtEnd=false;
		return true;
	}
	/**
	 * From -1 it goes to the beginning. In the default layout the cursor may step onto the slot at
	 * numKeys, which is the end when its child is null. In the MF/ACU layout it stops at
	 * numKeys-1. Beyond that it moves to the next leaf, and with no next leaf it places the cursor
	 * at numKeys as the end.
	 */
	public final boolean seekToNext() {
		bTreeNode node;
		int numKeys;
		int stackSize;
		Object[] stack;
		boolean wasSaved;
		if(nodeStack==null) {
			return false;
		}
		if(cursorPosition==-1) {
			seekToBeginning();
			if(cursorPosition==-1) {
				return false;
			}
			return true;
		}
		if(isAtEnd) {
			return false;
		}
		if((node=allocateNode(tos()))==null) {
			return false;
		}
		numKeys=node.getNumberOfKeys();
		if(!(type==MF_TYPE || type==ACU_TYPE) && cursorPosition+1<=numKeys) {
			cursorPosition++;
			if(cursorPosition==numKeys) {
				if(node.getChild(cursorPosition)==null) {
					isAtEnd=true;
				}
			}
			deallocateNode(node);
			return true;
		} else if((type==MF_TYPE || type==ACU_TYPE) && cursorPosition+1<numKeys) {
			cursorPosition++;
			if(type==ACU_TYPE && cursorPosition+1==numKeys) {
				if(node.lastKeyIsMaxKey()) {
					isAtEnd=true;
				}
			}
			deallocateNode(node);
			return true;
		}
		deallocateNode(node);
		stack=this.getCopyOfNodeStack();
		stackSize=nodeStackSize;
		wasSaved=isSaved;
		isSaved=true;
		if(!advanceCurNode()) {
			nodeStack=stack;
			nodeStackSize=stackSize;
			isSaved=wasSaved;
			boolean flag=true;
			// Example: an MF node with 4 keys and the cursor at 3 returns true once when moving
			// onto the end. A default-layout cursor already at 4 returns false.
			if(cursorPosition+1>numKeys) {
				flag=false;
			}
			if(type==ACU_TYPE && cursorPosition+1==numKeys) {
				if(node.lastKeyIsMaxKey()) {
					isAtEnd=true;
					return true;
				}
			}
			cursorPosition=numKeys;
			isAtEnd=true;
			return flag;
		}
		isSaved=wasSaved;
		return true;
	}
	/**
	 * Descends along first children to the leftmost leaf and puts the cursor on its first slot; an
	 * empty leaf is the end.
	 */
	public final void seekToBeginning() {
		bTreeNode node;
		Object loc;
		if(nodeStack==null) {
			return;
		}
		if((node=allocateNode(bos()))==null) {
			return;
		}
		this.clearNodeStack();
		while(!(node.isLeaf())) {
			loc=node.getChild(0);
			push(node);
			deallocateNode(node);
			node=allocateNode(loc);
		}
		cursorPosition=0;
		isAtEnd=false;
		// An ACU root leaf whose one key is the maximum key added by addKeyAtCursor holds no data,
		// so it counts as the end.
		if(type==ACU_TYPE && node.getNumberOfKeys()==1 && node.isRoot() && node.isLeaf()) {
			isAtEnd=true;
			push(node);
			deallocateNode(node);
			return;
		}
		if(node.getNumberOfKeys()==0) {
			isAtEnd=true;
		}
		push(node);
		deallocateNode(node);
	}
	/**
	 * Descends along the last children to the rightmost leaf and places the cursor past its last
	 * key. When isAtEnd is already set, it returns at once without walking.
	 */
	public final boolean seekToEnd() {
		if(isAtEnd) {
			return true;
		}
		bTreeNode node;
		bTreeNode newNode;
		Object loc;
		int pos;
		if(nodeStack==null) {
			return false;
		}
		if((node=allocateNode(bos()))==null) {
			return false;
		}
		this.clearNodeStack();
		while(!(node.isLeaf())) {
			pos=node.getNumberOfKeys();
			if(type==MF_TYPE || type==ACU_TYPE) {
				pos--;
			}
			node.setCurrentIndex(pos);
			loc=node.getChild();
			newNode=allocateNode(loc);
			push(node);
			deallocateNode(node);
			node=newNode;
		}
		cursorPosition=node.getNumberOfKeys();
		isAtEnd=true;
		push(node);
		deallocateNode(node);
		return true;
	}
	private final boolean seekToKeyWithChild(comparableByteArray key,Object child) {
		byte[] keyBytes=key.toByteArray();
		byte[] childBytes;
		try {
			childBytes=((comparableByteArray)child).toByteArray();
		} catch(Exception e1) {
			childBytes=null;
		}
		return seekToKeyWithChild(keyBytes,childBytes);
	}
	
	/**
	 * Seeks the first equal key, then walks forward through equal keys until the node on top holds
	 * an entry whose child matches childBytes. It returns false at the first different key or at
	 * the end.
	 */
	private final boolean seekToKeyWithChild(byte[] keyBytes,byte[] childBytes) {
		bTreeNode curNode=null;
		int index;
		boolean seekForwards=true;
		if(seekToKey(keyBytes)) {
			byte[] bytes;
			while(true) {
				curNode=allocateNode(tos());
				if(curNode==null) {
					return false;
				}
				index=curNode.findKeyWithChild(childBytes,0);
				deallocateNode(curNode);
				if(index>=0) {
					return true;
				}
				if(!seekToNext()) {
					return false;
				}
				comparableByteArray curKey=getCurrentKey();
				if(curKey==null) {
					return false;
				}
				bytes=curKey.toByteArray();
				if(bTreeNode.compareBytes(bytes,0,bytes.length,keyBytes,0,keyBytes.length,seekForwards)!=0) {
					return false;
				}
			}
		}
		return false;
	}
	
	// Lightweight check whether the cursor in the current node already sits at the key, without a full seek.
	// Returns -1 when a full seek is needed, 0 when the key was found and a positive value when positioned but not found.
	private final int isCursorInPosition(byte[] bytes) {
		if(cursorPosition<=0) {
			return -1;
		}
		bTreeNode node=allocateNode(tos());
		if(node==null) {
			return -1;
		}
		int lastKey=node.getNumberOfKeys();
		if(type==MF_TYPE || type==ACU_TYPE) {
			lastKey--;
		}
		if(lastKey<=0) {
			deallocateNode(node);
			return -1;
		}
		if(cursorPosition>lastKey) {
			deallocateNode(node);
			return -1;
		}
		if(cursorPosition==lastKey && (!isAtEnd || !(type==MF_TYPE || type==ACU_TYPE))) {
			deallocateNode(node);
			return -1;
		}
		boolean isAtEndLeaf=(isAtEnd && node.isLeaf());
		// Only when the key before the cursor compares positive against the target is the cursor
		// known to be past every smaller key; otherwise a full search is done.
		if(!isAtEndLeaf && node.compareKey(cursorPosition-1,bytes,0,bytes.length,true)<=0) {
			deallocateNode(node);
			return -1;
		}
		int result=node.compareKey(cursorPosition,bytes,0,bytes.length,true);
		if(result>0) {
			if(isAtEndLeaf) {
				node.setCurrentIndex(++cursorPosition);
				deallocateNode(node);
				return 2;
			}
			if(cursorPosition==lastKey-1) {
				deallocateNode(node);
				return -1;
			}
			// The miss path sets result to 1, which the final negation turns into -1, so a full
			// seek still follows.
			if(!node.findKey(bytes)) { // this is moving the cursor here
				int index=node.getCurrentIndex();
				if(index>=lastKey || index<=0) {
					deallocateNode(node);
					return -1;
				}
				cursorPosition=index;
				result=1;
			} else {
				cursorPosition=node.getCurrentIndex();
				result=0;
			}
		} else {
			if(isAtEndLeaf) {
				deallocateNode(node);
				return -1;
			}
			node.setCurrentIndex(cursorPosition);
		}
		isAtEnd=false;
		deallocateNode(node);
		// A zero comparison gives 0, found; a negative one becomes a positive result, meaning
		// positioned but not found.
		return -result;
	}
	public final boolean seekToKey(comparableByteArray key) {
		if(nodeStack==null || key==null) {
			return false;
		}
		byte[] keyBytes=key.toByteArray();
		if(key instanceof PackedDecimalP) {
			for(int i=0;i<keyBytes.length;i++) {
				keyBytes[i]=(byte)((((int)keyBytes[i]&0xff)<<4)|(((int)keyBytes[i]&0xff)>>4));
			}
		}
		return seekToKey(keyBytes);
	}
	/**
	 * Descends from the root, letting each index node's findKey pick the child. It pushes each
	 * node on the way, so the stack ends at the leaf with the cursor at the match or the insertion
	 * point.
	 */
	public final boolean seekToKey(byte[] keyBytes) {
		bTreeNode node;
		Object loc;
		boolean found=false;
		int result=isCursorInPosition(keyBytes);
		if(result>=0) {
			if(result==0) {
				return true;
			}
			return false;
		}
		if((node=allocateNode(bos()))==null) {
			return false;
		}
		this.clearNodeStack();
		// Volatile state flag--this is different from NOT pointing to a record.
		// It means we want to be negative when pointing to last key in non-leaf index node.
		// The idea behind it is that no indexes in non-leaf nodes point to anything.  They
		// are to serve as pointers to the leaf nodes which will point to the records.
		isAtEnd=true;
		// isAtEnd stays true only while every level chose its last slot, so a key beyond all keys
		// leaves the cursor at the end.
		while (!(node.isLeaf())) { // We are either in an index node above the leaf nodes or the root is also a leaf node.
			if(node.findKey(keyBytes)) {
				found=true;
				cursorPosition=node.getCurrentIndex();
			} else if(isAtEnd) {
				cursorPosition=node.getCurrentIndex();
				int numKeys=node.getNumberOfKeys();
				if(!(type==MF_TYPE || type==ACU_TYPE)) { // Synkronix/Omniramp Layout (old Librarian)
					if(cursorPosition<numKeys) {
						isAtEnd=false;
					}
				} else if(cursorPosition<numKeys-1) { // MicroFocus ISAM Layout
					isAtEnd=false;
				}
			} else {
				cursorPosition=node.getCurrentIndex();
			}
			loc=node.getChild();
			// A slot without a child falls back to the node's last key and its child.
			if(loc==null) {
				node.setCurrentIndex(node.getNumberOfKeys()-1);
				cursorPosition=node.getCurrentIndex();
				loc=node.getChild();
			}
			push(node);
			deallocateNode(node);
			node=allocateNode(loc);
		}
		// In the MF/ACU layout index keys are copies of leaf keys, so only a match in the leaf
		// counts.
		if(type==MF_TYPE || type==ACU_TYPE) {
			found=false;
		}
		if(node.findKey(keyBytes)) {
			found=true;
		}
		cursorPosition=node.getCurrentIndex();
		if(!found) {
			// A miss inside the leaf clears isAtEnd. For ACU, landing on the trailing maximum key
			// still counts as the end.
			if(isAtEnd && cursorPosition<node.getNumberOfKeys()) {
				isAtEnd=false;
				if(type==ACU_TYPE && cursorPosition==node.getNumberOfKeys()-1) {
					if(node.lastKeyIsMaxKey()) {
						isAtEnd=true;
					}
				}
			}
		} else {
			isAtEnd=false;
		}
		push(node);
		deallocateNode(node);
		return found;
	}
	
	public final long seekToNextNonDuplicateKey(comparableByteArray lastKey) {
		if(nodeStack==null || lastKey==null) {
			return -1;
		}
		byte[] keyBytes=lastKey.toByteArray();
		return seekToNextNonDuplicateKey(keyBytes);
	}

	/**
	 * Returns the duplicate number of the last key equal to lastKey, counting the one under the
	 * cursor, and leaves the cursor on the first greater key or at the end. Example: cursor on
	 * duplicate 1 of 1, 2, 3 gives 3.
	 */
	public final long seekToNextNonDuplicateKey(byte[] lastKey) {
		comparableByteArray key;
		byte[] bytes;
		getCurrentKey(); // the duplicate number of the equal key under the cursor counts too
		long lastDupNumFound=getCurrentDuplicateCount();
		while(seekToNext()) {
			key=getCurrentKey();
			if(key==null) {
				break;
			}
			bytes=key.toByteArray();
			if(bTreeNode.compareBytes(lastKey,0,lastKey.length,bytes,0,bytes.length,true)!=0) {
				break;
			}
			lastDupNumFound=getCurrentDuplicateCount();
		}
		return lastDupNumFound;
	}

	/**
	 * Side output of getCurrentKey: the duplicate number of the key it returned, or -1 when it
	 * returned none.
	 */
	private long currentDuplicateCount=-1;
	private final long getCurrentDuplicateCount() {
		return currentDuplicateCount;
	}
	/**
	 * Returns the key in the cursor's slot. In the default layout a cursor at numKeys takes the
	 * separator from the nearest ancestor where the path does not use the last child, with the
	 * stack put back afterwards.
	 */
	public final comparableByteArray getCurrentKey() {
		comparableByteArray key=null;
		currentDuplicateCount=-1;
		if(cursorPosition==-1) {
			seekToBeginning();
			if(cursorPosition==-1) {
				return(null);
			}
		}
		if(isAtEnd) {
			return(null);
		}
		bTreeNode node=allocateNode(tos());
		if(node==null) {
			return(null);
		}
		int numKeys=node.getNumberOfKeys();
		if(type==MF_TYPE || type==ACU_TYPE || cursorPosition!=numKeys) {
			key=node.getKey(cursorPosition);		
			currentDuplicateCount=node.getDuplicateCount(cursorPosition);
			deallocateNode(node);
		} else {
			// cursor is past the last key of the node: take the key from the nearest ancestor that has one,
			// leaving the node stack unchanged
			Object[] stack=this.getCopyOfNodeStack();
			int stackSize=nodeStackSize;
			boolean wasSaved=isSaved;
			isSaved=true;
			pop();
			bTreeNode parent=null;
			int index;
			while(true) {
		    	if((parent=allocateNode(pop()))==null) {
		    		nodeStack=stack;
		    		nodeStackSize=stackSize;
		    		isSaved=wasSaved;
		    		return(null);
		    	}
	    		index=parent.findKeyWithChild(node);
	    		deallocateNode(node);
	    		node=parent;
				if(index!=node.getNumberOfKeys()) {
					break;
				}
			}
			key=node.getKey(index);
			currentDuplicateCount=node.getDuplicateCount(index);
			nodeStack=stack;
			nodeStackSize=stackSize;
			isSaved=wasSaved;
			deallocateNode(node);
		}
		return(key);
	}
	/**
	 * Returns null on an empty stack, which makes allocateNode return null and ends the callers'
	 * walks.
	 */
	private Object pop() {
		if(nodeStack==null || nodeStackSize<=0) {
			return null;
		}
		return nodeStack[--nodeStackSize];
	}
	private void push(bTreeNode node) {
		push(node.getLocation());
	}
	/**
	 * Creates the array on first use; a later setRootLocation sets it to null, so the next push
	 * starts a new stack.
	 */
	private void push(Object loc) {
		if(nodeStack==null) {
			nodeStack=new Object[MAX_STACK_SIZE];
			nodeStackSize=0;
		}
		nodeStack[nodeStackSize++]=loc;
	}
	private Object tos() {
		if(nodeStack==null) {
			return null;
		}
		int pos=nodeStackSize-1;
		if(pos<0) {
			return null;
		}
		return nodeStack[pos];
	}
	/**
	 * The bottom entry is the root's location.
	 */
	private Object bos() {
		if(nodeStack==null || nodeStackSize==0) {
			return null;
		}
		return nodeStack[0];
	}
	/**
	 * Keeps the array and only resets the size, so the entries left in it are overwritten by later
	 * pushes.
	 */
	private void clearNodeStack() {
		if(nodeStack==null) {
			return;
		}
		nodeStackSize=0;
	}
	/**
	 * One save slot: a second saveState overwrites the first, and restoreState applies it at most
	 * once.
	 */
	private Object[] savedStack=null;
	private int savedStackSize=0;
	private int savedPos=-1;
	private boolean savedIsAtEnd=false;
	private boolean isSaved=false;
	/**
	 * Copies into a new array, so pushes and pops on the live stack leave the copy unchanged.
	 */
	private Object[] getCopyOfNodeStack() {
		if(nodeStack==null) {
			return null;
		}
		Object[] stack=new Object[MAX_STACK_SIZE];
		System.arraycopy(nodeStack,0,stack,0,MAX_STACK_SIZE);
		return stack;
	}
	private void saveState() {
		savedStack=this.getCopyOfNodeStack();
		savedStackSize=nodeStackSize;
		savedPos=cursorPosition;
		savedIsAtEnd=isAtEnd;
		isSaved=true;
	}
	/**
	 * Applies only after saveState and clears the flag, so a second call does nothing.
	 */
	private void restoreState() {
		if(isSaved) {
			nodeStack=savedStack;
			nodeStackSize=savedStackSize;
			cursorPosition=savedPos;
			isAtEnd=savedIsAtEnd;
			isSaved=false;
		}
	}
	private void clearSavedState() {
		isSaved=false;
	}
	private final void plotTreeNode(bTreeNode node) {
		debug(node.toString());
	}
	/**
	 * Prints nodes in preorder, reading numKeys+1 children as in the default layout. Each node is
	 * released before its children are visited, so the recursion holds no references.
	 */
	private final void plotTreeTraversal(Object location) {
		if(location==null) {
			return;
		}
		bTreeNode node=allocateNode(location);
		plotTreeNode(node);
		if(node.isLeaf()) {
			deallocateNode(node);
			return;
		}
		int numKeys=node.getNumberOfKeys();
		Object[] loc=new Object[numKeys+1];
		for(int i=0;i<(numKeys+1);i++) {
			loc[i]=node.getChild(i);
		}
		deallocateNode(node);
		for(int i=0;i<(numKeys+1);i++) {
			plotTreeTraversal(loc[i]);
		}
	}
	/**
	 * Has an empty body; calling it does nothing.
	 */
	public final void outputTree2() {
	}
	/**
	 * Has an empty body; calling it does nothing.
	 */
	public final void outputTree() {
	}
	/**
	 * Has an empty body; calling it does nothing.
	 */
	public final void dumpNodeStack() {
	}
}
