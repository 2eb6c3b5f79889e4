/*
 * Implements a pointer variable whose value is a 32-bit encoded reference to a location in some
 * Memory block, not a raw address. internalPointerOf builds the encoding, and getPointerMemory,
 * getPointerAddress and getPointerString decode it. An encoded value is one of: a direct SmartHeap
 * index with a 16-bit offset, a SharedMemory index tagged FLAG_SHARED, an indirect SmartHeap index
 * tagged FLAG_INDIRECT, or zero for null. The value lives either in the pointer's own storage
 * bytes, when internalPointer is FLAG_USECONTENT (-1), or in the internalPointer field itself, and
 * loadInternalPointer and storeInternalPointer choose between the two. The subscript and
 * createArray methods lay tables of pointers over the same storage, and the get methods index
 * those tables after a bounds check.
 */
package com.welbenex.ecs.exec;

import java.util.Arrays;

/*
 * Data Pointer class for Variable Class
 */
@SuppressWarnings("DuplicateThrows")
public class DataPointer extends Variable {
	/**
	 * Width in bytes of a stored pointer. Reconfig resets it to 4 when the runtime architecture is
	 * 32 and to 8 otherwise. loadInternalPointer and storeInternalPointer compare itemSize against
	 * it, so storage sized under a different width is rejected.
	 */
	public static int SIZE_POINTER = 4;
	
	/**
	 * Encoding of pointer values: 0 is null, bit 31 marks an indirect SmartHeap index, and bit 30
	 * marks a SharedMemory index. Otherwise bits 16-29 hold a direct SmartHeap index and the low
	 * 16 bits hold the offset. In internalPointer, -1 is a marker meaning the value is read from
	 * storage, and -2 marks a value that could not be formed or read.
	 */
	public static final int FLAG_NULL = 0;
	public static final int FLAG_INDIRECT = 0x80000000;
	public static final int FLAG_SHARED = 0x40000000;
	public static final int FLAG_USECONTENT = 0xFFFFFFFF;
	public static final int FLAG_INVALID = 0xFFFFFFFE;
	/**
	 * The direct index field is 14 bits wide, so direct indices run from 0 to 16383 (0x3FFF).
	 */
	public static final int MASK_INDEX = 0x3FFF0000;
	/**
	 * This is the offset field of a direct pointer. It is 16 bits wide, which is why
	 * internalPointerOf only encodes memories under 65536 bytes directly.
	 */
	public static final int MASK_ADDRESS = 65535;
	
	/**
	 * Shared null constant. Its internalPointer holds FLAG_NULL itself, so loading it needs no
	 * storage. It is built before the static block below runs, and the private constructor reads
	 * no static settings.
	 */
	public static final DataPointer NULL = new DataPointer(FLAG_NULL, FLAG_NULL);
	/**
	 * True when the NULL-POINTER-DEREFERENCE global parameter is yes, true or on (in any case) or
	 * exactly 1. When true, null pointers refer to PAGE_ZERO instead of holding 0.
	 */
	public static boolean NULL_POINTER_DEREFERENCE = false;
	
	/**
	 * A 4096-byte block that null pointers refer to when NULL_POINTER_DEREFERENCE is on. It is
	 * null when the option is off.
	 */
	private static Memory PAGE_ZERO;
	
	static {
		// Applies the runtime settings once, when the class loads.
		Reconfig();
	}
	
	/**
	 * Reads the architecture and the null-dereference option, then rebuilds PAGE_ZERO. Each call
	 * with the option on allocates a fresh page. Pointers encoded before the call keep referring
	 * to the old page, so getPointerString no longer sees them as PAGE_ZERO.
	 */
	public static void Reconfig() {
		SIZE_POINTER = (RuntimeEnvironment.getArchitecture() == 32) ? 4 : 8;
		
		String NULL_POINTER_DEREFERENCE_STRING = RuntimeEnvironment.getGlobalParameter("NULL-POINTER-DEREFERENCE");
		NULL_POINTER_DEREFERENCE = (NULL_POINTER_DEREFERENCE_STRING != null) && ("yes".equalsIgnoreCase(NULL_POINTER_DEREFERENCE_STRING)
				|| "true".equalsIgnoreCase(NULL_POINTER_DEREFERENCE_STRING) 
				|| "on".equalsIgnoreCase(NULL_POINTER_DEREFERENCE_STRING) 
				|| "1".equals(NULL_POINTER_DEREFERENCE_STRING));
		
		if (NULL_POINTER_DEREFERENCE) {
			PAGE_ZERO = new Memory(4096, "NULL POINTER");
		} else {
			PAGE_ZERO = null;
		}
	}
	
	/**
	 * Creates a pointer with no storage. internalPointer -1 routes the value to storage, so while
	 * itemSize is 0 every load or store reports a size error.
	 */
	public DataPointer() {
		super();
		
		pointerMemory = null;
		pointerAddress = FLAG_INVALID;
		itemSize = 0;
		dataSize = 0;
		internalPointer = -1;
	}
	
	/**
	 * Wraps the given bytes as the pointer's storage, and the encoded value is the int read at
	 * offset 0. A load succeeds only when the array length equals SIZE_POINTER. A null array
	 * leaves no storage and a size of 0.
	 */
	public DataPointer(byte[] data) {
		super();
		
		itemSize = dataSize = (data != null) ? data.length : 0;
		pointerMemory = (data != null) ? new Memory(data) : null;
		pointerAddress = 0;
		internalPointer = -1;
		
		setUsageMisc();
	}
	
	/**
	 * Builds a standalone pointer to v. It allocates its own SIZE_POINTER-byte storage, writes v's
	 * encoded location into it and records v's size as dataSize. For a null v, the stored value is
	 * the PAGE_ZERO pointer or FLAG_NULL, depending on NULL_POINTER_DEREFERENCE.
	 */
	public DataPointer(Variable v) {
		super();
		
		int address;

		if (v == null) {
			if (NULL_POINTER_DEREFERENCE) {
				address = internalPointerOf(PAGE_ZERO, 0);
				dataSize = 0;
			} else {
				address = FLAG_NULL;
				dataSize = 0;
			}
		} else {
			address = internalPointerOf(v);
			dataSize = v.getSize();
		}
		itemSize = SIZE_POINTER;
		pointerAddress = 0;
		pointerMemory = new Memory(itemSize, new String[0]);
		internalPointer = -1;
		
		// The storage and internalPointer -1 must be set before this call, because -1 is what
		// makes storeInternalPointer write into that storage.
		storeInternalPointer(address);
	}
	
	/**
	 * Only NULL uses this constructor. It keeps the given encoded value in the field, so no
	 * storage is needed.
	 */
	private DataPointer(int ptrAddr, int internalPtr) {
		this();

		pointerAddress = ptrAddr;
		internalPointer = internalPtr;
	}
	
	/**
	 * Resets the pointer to null only when initValue is null; when an initial value is declared,
	 * nothing happens here.
	 */
	@Override
	public void init() {
		if (initValue == null) {
			setPointerNull();
		}
	}
	
	/**
	 * Copies another pointer's value, with one branch for each combination of where the two values
	 * live. When both values live in storage, it checks that both locations fit and copies
	 * SIZE_POINTER raw bytes. Otherwise it loads the value from whichever side has storage, or
	 * takes it straight from the field. dataSize and the null flag follow the source.
	 */
	public final void setPointerToPointer(DataPointer v) {
		if ((internalPointer == -1) && (v.internalPointer == -1)) {
			if ((v.pointerAddress < 0) || ((v.pointerAddress + SIZE_POINTER) > v.getMemory().getTopOfMemory()) ||
					(pointerAddress < 0) || ((pointerAddress + SIZE_POINTER) > pointerMemory.getTopOfMemory())) {
				CobolException.runtimeError("Invalid Memory Pointer Location");
			} else {
				pointerMemory.copy(v.getMemory(), v.pointerAddress, pointerAddress, SIZE_POINTER);
			}
		} else if (internalPointer == -1) {
			storeInternalPointer(v.internalPointer);
		} else if (v.internalPointer == -1) {
			internalPointer = v.loadInternalPointer();
		} else {
			internalPointer = v.internalPointer;
		}
		dataSize = v.dataSize;
		if (v.isNull()) {
			setNull();
		} else {
			setNotNull();
		}
	}
	
	/**
	 * Points at v's own storage location, as encoded by internalPointerOf, and takes v's size and
	 * null flag.
	 */
	public final void setPointerToAddress(Variable v) {
		int address = internalPointerOf(v);
		if (internalPointer == -1) {
			storeInternalPointer(address);
		} else {
			internalPointer = address;
		}
		dataSize = v.getSize();
		if (v.isNull()) {
			setNull();
		} else {
			setNotNull();
		}
	}
	
	/**
	 * Handles three inputs. An empty array frees the current target in SmartHeap (unless it is
	 * FLAG_NULL or FLAG_INVALID), then stores 0, making the pointer null. A null array only stores
	 * 0, without freeing. A non-empty array is wrapped in a new Memory of the same kind as the
	 * pointer's own storage and pointed at from offset 0. The method returns that array's length
	 * (e.g. 12 for a 12-byte array), or 0 otherwise.
	 */
	@Override
	public final int setPointerToBytes(byte[] memorySpace) {
		Memory dynamicMemory;
		if ((memorySpace != null) && (memorySpace.length == 0)) {
			if (internalPointer == -1) {
				int ptr = loadInternalPointer();
				if ((ptr != FLAG_INVALID) && (ptr != FLAG_NULL)) {
					SmartHeap.free(ptr);
				}
			} else {
				if ((internalPointer != FLAG_INVALID) && (internalPointer != FLAG_NULL)) {
					SmartHeap.free(internalPointer);
				}
			}
		}
		if ((memorySpace != null) && (memorySpace.length != 0)) {
			// The first matching instanceof wins, so where one of these types extends another, the
			// more specific test must stay ahead of it.
			if (pointerMemory instanceof UnbufferedMemory) {
				dynamicMemory = new UnbufferedMemory(memorySpace);
			} else if (pointerMemory instanceof SmartSpaceClearedMemory) {
				dynamicMemory = new SmartSpaceClearedMemory(memorySpace);
			} else if (pointerMemory instanceof SmartMemory) {
				dynamicMemory = new SmartMemory(memorySpace);
			} else if (pointerMemory instanceof SpaceClearedMemory) {
				dynamicMemory = new SpaceClearedMemory(memorySpace);
			} else if (pointerMemory instanceof ExternalUnbufferedMemory) {
				dynamicMemory = new ExternalUnbufferedMemory(memorySpace);
			} else if (pointerMemory instanceof ExternalUnbufferedSpaceClearedMemory) {
				dynamicMemory = new ExternalUnbufferedSpaceClearedMemory(memorySpace);
			} else {
				dynamicMemory = new Memory(memorySpace);
			}
			// Marking the block dynamic keeps it out of the direct encoding, so internalPointerOf
			// gives it a shared or indirect index whatever its size.
			dynamicMemory.setDynamic();
			int address = internalPointerOf(dynamicMemory, 0);
			if (internalPointer == -1) {
				storeInternalPointer(address);
			} else {
				internalPointer = address;
			}
			dataSize = memorySpace.length;
			return memorySpace.length;
		} else {
			if (internalPointer == -1) {
				storeInternalPointer(0);
			} else {
				internalPointer = 0;
			}
			return 0;
		}
	}
	
	/**
	 * The shared flag stays set on this pointer afterwards. Later encodings of blocks that are not
	 * direct-encoded therefore also go through SharedMemory.makeSharedMemory.
	 */
	public final int setPointerToSharedBytes(byte[] memorySpace) {
		setShared(true);
		return setPointerToBytes(memorySpace);
	}
	
	/**
	 * Moves the target forward by value bytes within the same block and re-encodes it. Example: a
	 * pointer at offset 10 of a 100-byte block moved up 20 ends at offset 30. Moving it up 90
	 * gives 100, which is not below the top, so the call raises Memory Pointer Out Of Range.
	 */
	public final void setPointerUp(int value) {
		Memory mem = getPointerMemory();
		int addr = getPointerAddress();
		addr += value;
		if (addr < mem.getTopOfMemory()) {
			storeInternalPointer(internalPointerOf(mem, addr));
		} else {
			CobolException.runtimeError("Memory Pointer Out Of Range");
		}
	}
	
	/**
	 * Moves the target back by value bytes, and the result must stay at offset 0 or above. For
	 * example, offset 10 moved down 11 raises Memory Pointer Out Of Range.
	 */
	public final void setPointerDown(int value) {
		Memory mem = getPointerMemory();
		int addr = getPointerAddress();
		addr -= value;
		if (addr >= 0) {
			storeInternalPointer(internalPointerOf(mem, addr));
		} else {
			CobolException.runtimeError("Memory Pointer Out Of Range");
		}
	}
	
	/**
	 * With the zero page enabled, the pointer gets a real 4096-byte target, so reads through it
	 * find data. Otherwise SIZE_POINTER zero bytes are written as the value. Either way the null
	 * flag is set, and isNullPointer tests that flag first.
	 */
	public final void setPointerNull() {
		if (NULL_POINTER_DEREFERENCE) {
			storeInternalPointer(internalPointerOf(PAGE_ZERO, 0));
		} else {
			byte[] b = new byte[SIZE_POINTER];
			Arrays.fill(b, (byte) 0);
			fromByteArray(b);
		}
		setNull();
	}
	
	/**
	 * Returns true when the null flag is set or the loaded value is FLAG_NULL. A pointer to
	 * PAGE_ZERO counts as null only through the flag.
	 */
	public boolean isNullPointer() {
		int ptr;
		
		if (isNull()) {
			return true;
		}
		
		ptr = loadInternalPointer();
		if (ptr == FLAG_NULL) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Orders pointers by their signed encoded values, not by memory address. Indirect values have
	 * bit 31 set, so they are negative and sort below every direct value (e.g. 0x80000005 <
	 * 0x00030020). Shared values, with only bit 30 set, sort above direct ones.
	 */
	@Override
	public int compare(DataPointer param) {
		int intPtr1 = loadInternalPointer();
		int intPtr2 = param.loadInternalPointer();
		
		if (intPtr1 == intPtr2) {
			return 0;
		} else if (intPtr1 < intPtr2) {
			return -1;
		} else {
			return 1;
		}
	}
	
	@Override
	public boolean equalsPointer(DataPointer param) {
		return (compare(param) == 0);
	}
	
	/**
	 * Compares against the encoding of param's own location, as setPointerToAddress would store
	 * it. This pointer's shared flag therefore decides how a non-direct param block is encoded.
	 */
	@Override
	public int compare(Variable param) {
		int intPtr1 = loadInternalPointer();
		int intPtr2 = internalPointerOf(param);
		
		if (intPtr1 == intPtr2) {
			return 0;
		} else if (intPtr1 < intPtr2) {
			return -1;
		} else {
			return 1;
		}
	}
	
	@Override
	public boolean equalsPointer(Variable param) {
		return (compare(param) == 0);
	}
	
	/**
	 * Returns a fresh pointer whose own storage holds the null value, rather than the shared NULL
	 * constant.
	 */
	public static final DataPointer getNull() {
		return new DataPointer((Variable) null);
	}
	
	/**
	 * Shows the characters in the pointer's own storage from pointerAddress onward, at most 256 of
	 * them followed by '...'. Example: 300 bytes left gives 256 characters plus three dots, while
	 * 40 bytes left gives 40 characters. If a read fails partway, the unread slots remain zero
	 * characters. An address past the top makes length negative, so the array allocation throws
	 * and the result is 'invalid'.
	 */
	@Override
	public String toDisplayString() {
		if (pointerMemory == null) {
			return "null";
		} else {
			try {
				char dest[];
				int length = pointerMemory.getTopOfMemory()-pointerAddress;
				boolean dots = false;
				
				if (length > 256) {
					dots = true;
					length = 256;
				}
				
				int offset = pointerAddress;
				dest = new char[length + (dots ? 3 : 0)];	
				try {
					for (int i=0; i<length; i++) {
						dest[i] = pointerMemory.getChar(offset++);
					}
				} catch (Exception e) {
				// Keep the characters read so far
				}

				if (dots) {
					dest[length] = '.';
					dest[length+1] = '.';
					dest[length+2] = '.';
				}
				
				return new String(dest);
			} catch (Exception veryOddException) {
				return "invalid";
			}
		}
	}

	/**
	 * Encodes where v itself is stored (its memory and address), not what v may point to.
	 */
	@SuppressWarnings("SuspiciousNameCombination")
	private int internalPointerOf(Variable v) {
		//noinspection SuspiciousNameCombination
		return internalPointerOf(v.pointerMemory, v.pointerAddress);
	}
	/**
	 * Chooses the encoding. A non-dynamic block under 65536 bytes gets its SmartHeap index in bits
	 * 16-29 and the offset in the low 16 bits; for example, index 3 at offset 0x20 gives
	 * 0x00030020. Other blocks get a SharedMemory index when this pointer is shared
	 * (makeSharedMemory) or the block is shared (getSharedMemoryIndex). The offset is dropped in
	 * that case, so it decodes as 0. All remaining blocks get an indirect SmartHeap index that
	 * keeps the offset.
	 */
	private int internalPointerOf(Memory pMemory, int pAddress) {
		int ptr = FLAG_NULL;
		int index;
		
		if (pMemory == null) {
			return ptr;
		} else if ((pMemory.getTopOfMemory() < 65536) && (!pMemory.isDynamic())) {
			index = SmartHeap.index(pMemory);
			// The index must fit in MASK_INDEX so that index << 16 never reaches the
			// FLAG_SHARED or FLAG_INDIRECT bits. After the error is raised, ptr stays FLAG_INVALID.
			if (index > (MASK_INDEX >>> 16)) {
				CobolException.runtimeError("Memory Pointer Maximum Reached");
				ptr = FLAG_INVALID;
			} else {
				ptr = index << 16 | pAddress;
			}
		} else if (isShared()) {
			index = SharedMemory.getInstance().makeSharedMemory(pMemory);
			ptr = FLAG_SHARED | index;
		} else if (pMemory.isShared()) {
			index = SharedMemory.getInstance().getSharedMemoryIndex(pMemory);
			ptr = FLAG_SHARED | index;
		} else {
			index = SmartHeap.index(pMemory, pAddress);
			ptr = FLAG_INDIRECT | index;
		}
		
		return ptr;
	}
	/**
	 * Returns the field's value unless the field holds FLAG_USECONTENT, in which case it reads an
	 * int from storage at pointerAddress. That read requires itemSize to equal SIZE_POINTER and
	 * SIZE_POINTER bytes to fit below the top. Otherwise it raises a runtime error and returns
	 * FLAG_INVALID.
	 */
	private int loadInternalPointer() {
		if (internalPointer == FLAG_NULL) {
			return FLAG_NULL;
		} else if (internalPointer == FLAG_USECONTENT) {
			if (itemSize != SIZE_POINTER) {
				CobolException.runtimeError("Invalid Memory Pointer - POINTER " + getName() + " has incorrect size");
				return FLAG_INVALID;
			} else if ((pointerMemory == null) || ((pointerAddress + SIZE_POINTER) > pointerMemory.getTopOfMemory())) {
				CobolException.runtimeError("Invalid Memory Pointer");
				return FLAG_INVALID;
			} else {
				return pointerMemory.getInt(pointerAddress);
			}
		} else {
			return internalPointer;
		}
	}
	/**
	 * Mirror of loadInternalPointer: it writes into storage when the field is FLAG_USECONTENT and
	 * replaces the field otherwise. On a size or bounds error, nothing is written.
	 */
	private void storeInternalPointer(int ptr) {
		if (internalPointer == FLAG_USECONTENT) {
			if (itemSize != SIZE_POINTER) {
				CobolException.runtimeError("Undefined Memory Pointer");
				return;
			} else if ((pointerMemory == null) || ((pointerAddress + SIZE_POINTER) > pointerMemory.getTopOfMemory())) {
				CobolException.runtimeError("Invalid Memory Pointer");
				return;
			} else {
				pointerMemory.setInt(pointerAddress, ptr);
			}
		} else {
			internalPointer = ptr;
		}
	}
	
	/**
	 * Decodes the target block. Direct values look up index ptr >> 16 with SmartHeap.memoryD.
	 * Shared values clear bit 30 and ask SharedMemory, and indirect values clear bit 31 and use
	 * SmartHeap.memoryI. A failed lookup raises Invalid Memory Pointer with the formatted value
	 * and returns null, while FLAG_NULL returns null with no error.
	 */
	public Memory getPointerMemory() {
		int index;
		int ptr = loadInternalPointer();
		
		if (ptr == FLAG_NULL) {
			return null;
		} else if ((ptr & FLAG_INDIRECT) == 0) {
			if ((ptr & FLAG_SHARED) == 0) {
				index = ptr >> 16;
				Memory mem = SmartHeap.memoryD(index);
				if (mem != null) {
					return mem;
				} else {
					CobolException.runtimeError("Invalid Memory Pointer " + getPointerString(ptr));
					return null;
				}
			} else {
				index = ptr & ~FLAG_SHARED;
				Memory mem = SharedMemory.getInstance().getSharedMemory(index);
				if (mem != null) {
					return mem;
				} else {
					CobolException.runtimeError("Invalid Memory Pointer " + getPointerString(ptr));
					return null;
				}
			}
		} else {
			index = ptr & ~FLAG_INDIRECT;
			Memory mem = SmartHeap.memoryI(index);
			if (mem != null) {
				return mem;
			} else {
				CobolException.runtimeError("Invalid Memory Pointer " + getPointerString(ptr));
				return null;
			}
		}
	}
	/**
	 * Decodes the offset. A direct value yields its low 16 bits (0x00030020 gives 32), and a
	 * shared value always yields 0. An indirect value yields the offset recorded in SmartHeap, and
	 * a missing entry raises an error and returns FLAG_INVALID.
	 */
	public int getPointerAddress() {
		int index;
		int ptr = loadInternalPointer();
		
		if (ptr == FLAG_NULL) {
			return 0;
		} else if ((ptr & FLAG_INDIRECT) == 0) {
			if ((ptr & FLAG_SHARED) == 0) {
				return ptr & MASK_ADDRESS;
			} else {
				return 0;
			}
		} else {
			index = ptr & ~FLAG_INDIRECT;
			int addr = SmartHeap.addressI(index);
			if (addr >= 0) {
				return addr;
			} else {
				CobolException.runtimeError("Invalid Memory Pointer " + getPointerString(ptr));
				return FLAG_INVALID;
			}
		}
	}
	/**
	 * Byte length of the target. A value of 0 makes getBytes read to the end of the block.
	 */
	public int getDataSize() {
		return dataSize;
	}
	
	/**
	 * Copies dataSize bytes of the target, or everything up to the block's top when dataSize is 0.
	 * For example, offset 40 in a 100-byte block with dataSize 0 gives 60 bytes. Returns null when
	 * the null flag is set or the block cannot be decoded.
	 */
	@Override
	public byte[] getBytes() {
		if (isNull()) {
			return null;
		} else {
			Memory mem = getPointerMemory();
			if (mem == null) {
				return null;
			} else {
				int addr = getPointerAddress();
				int len;
				if (dataSize == 0) {
					len = mem.getTopOfMemory()-addr;
				} else {
					len = dataSize;
				}
				return mem.getBytes(addr, len);
			}
		}
	}
	
	/**
	 * Gives only the offset within the target block, not the block index. With 8-byte pointers,
	 * the same int value is formatted through Long.
	 */
	public String getPointerAddressAsString() {
		return (SIZE_POINTER == 4) ? Integer.toString(getPointerAddress()) : Long.toString(getPointerAddress());
	}
	
	public final String getPointerString() {
		int ptr = loadInternalPointer();
		return getPointerString(ptr);
	}
	
	/**
	 * Formats a value for messages. '$' marks direct pointers, '#' marks dynamic or shared ones,
	 * and '!' marks values whose block or offset does not resolve. Pointers whose block is
	 * PAGE_ZERO print as NULL POINTER. For example, 0x00030020 on a 100-byte block prints
	 * ($POINTER 3:32).
	 */
	private static final String getPointerString(int ptr) {
		int index;
		int off;
		
		if (ptr == FLAG_NULL) {
			return "($NULL POINTER)";
		} else if ((ptr & FLAG_INDIRECT) == 0) {
			if ((ptr & FLAG_SHARED) == 0) {
				index = ptr >> 16;
				Memory mem = SmartHeap.memoryD(index);
				if (mem == PAGE_ZERO) {
					return "($NULL POINTER)";
				} else {
					off = ptr & MASK_ADDRESS;
					if (mem != null) {
						if (off < mem.getTopOfMemory()) {
							return "($POINTER " + index + ":" + off + ")";
						} else {
							return "($INVALID POINTER OFFSET " + index + ":" + off + ")";
						}
					} else {
						return "(!INVALID POINTER " + index + ":" + off + ")";
					}
				}
			} else {
				index = ptr & ~FLAG_SHARED;
				Memory mem = SharedMemory.getInstance().getSharedMemory(index);
				if (mem == PAGE_ZERO) {
					return "(#NULL POINTER)";
				} else if (mem != null) {
					off = 0;
					return "(#DYNAMIC SHARED POINTER " + index + ":" + off + ")";
				} else {
					return "(!INVALID DYNAMIC SHARED POINTER " + index + ")";
				}
			}
		} else {
			index = ptr & ~FLAG_INDIRECT;
			Memory mem = SmartHeap.memoryI(index);
			if (mem == PAGE_ZERO) {
				return "(#NULL POINTER)";
			} else if (mem != null) {
				off = SmartHeap.addressI(index);
				if (off < mem.getTopOfMemory()) {
					return "(#DYNAMIC POINTER " + index + ":" + off + ")";
				} else {
					return "(!INVALID POINTER OFFSET " + index + ":" + off + ")";
				}
			} else {
				return "(!INVALID DYNAMIC POINTER " + index + ")";
			}
		}
	}
	
	public static final String getPointerString(Variable v) {
		if (v.pointerMemory == null) {
			return "(@NULL)";
		} else {
			return "(@" + v.pointerMemory.toString() + ":" + v.pointerAddress + ")";
		}
	}

	/**
	 * Moves a clone made by subscript to offset through setAddress, clears arrayChild and marks
	 * the clone as a table element. It returns that same object.
	 */
	@Override
	protected final DataPointer setupSubscript(int offset) {
		setAddress(offset);
		arrayChild = null;
		setTableElement();
		return this;
	}
	
	/**
	 * Builds a subscript helper from the dimension and size arrays and registers it as this
	 * pointer's child. Returns null when no size array is produced.
	 */
	public DataPointerSubscript createDataPointerArray(int dimensions) {
		int siz[] = createArraySiz(dimensions);
		int dim[] = createArrayDim(dimensions);
		if (siz == null) {
			return null;
		}
		DataPointerSubscript vs = new DataPointerSubscript(this, dim, siz);
		setSubscriptChild(vs);
		return vs;
	}
	
	/**
	 * Returns a clone placed at one table element. Indices are 1-based and are consumed from last
	 * to first while walking up the table levels, each adding (index - 1) times that level's
	 * itemSize. Example: an inner table of pointers with itemSize 8 sits inside an outer table
	 * with itemSize 80; indices {2, 3} add 16, then 80, placing the element 96 bytes past
	 * pointerAddress. An index outside 1..maxIndex, or more indices than table levels, raises an
	 * error and returns null.
	 */
	@Override
	public DataPointer subscript(int[] usingIndex) {
		try {
			Variable temp = this;
			DataPointer result = (DataPointer) clone();
			int dimension;
			int dimension_subscript;
			int offset = pointerAddress;

			dimension = usingIndex.length-1;
			while (true) {
				// Skip group levels that are not tables
				if ((temp != null) && (!temp.isArray())) {
					temp = temp.parent;
					continue;
				}
				if (temp == null) {
					CobolException.runtimeError("Table Subscript has illegal depth on " + getName() + ".", null);
					return null;
				}
				dimension_subscript = usingIndex[dimension--] - 1;
				if ((dimension_subscript >= temp.maxIndex) || (dimension_subscript < 0)) {
					CobolException.runtimeError("Illegal Table Subscript " + (dimension_subscript+1) + " for size " + temp.maxIndex + " on " + getName() + ".", null);
					return null;
				} else {
					offset += (dimension_subscript * temp.itemSize);
					if (dimension < 0) {
						return result.setupSubscript(offset);
					} else {
						temp = temp.parent;
					}
				}
			}
		} catch (Exception e) {
			// Any exception during the walk is logged when info logging is on, and the method
			// returns null.
			if (LogSetup.IS_LOGGING_INFO) {
				LogSetup.LOGGER.info("catch (Exception e)");
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Builds one element pointer for each index 1..dim[0]-1 and stores the array in arrayChild.
	 * Slot 0 stays null, so the array is indexed like the 1-based subscripts.
	 */
	@Override
	public final DataPointer[] createArray1() {
		int dim[] = createArrayDim(1);
		if (dim == null) {
			return null;
		}
		
		DataPointer[] result = new DataPointer[dim[0]];

		result[0] = null;
		for (int i0 = 1; i0 < dim[0]; i0++) {
			result[i0] = this.subscript(new int[] { i0 });
		}

		arrayChild = result;
		return result;
	}

	/**
	 * Two-level version of createArray1. The outer Java index i0 runs over dim[1] and is passed
	 * first, so it lands on the outer table level; i1 runs over dim[0] on the inner level. Any
	 * element with a 0 index is null.
	 */
	@Override
	public final DataPointer[][] createArray2() {
		int dim[] = createArrayDim(2);
		if (dim == null) {
			return (DataPointer[][]) null;
		}
		
		DataPointer[][] result = new DataPointer[dim[1]][dim[0]];

		for (int i0 = 0; i0 < dim[1]; i0++) {
			for (int i1 = 0; i1 < dim[0]; i1++) {
				if ((i0 == 0) || (i1 == 0)) {
					result[i0][i1] = null;
				} else {
					result[i0][i1] = this.subscript(new int[] { i0, i1 });
				}
			}
		}
		
		arrayChild = result;
		return result;
	}
	/**
	 * Three-level version of the same layout. dim is read in reverse (dim[2] outermost), because
	 * subscript applies its last index to the innermost level.
	 */
	@Override
	public final DataPointer[][][] createArray3() {
		int dim[] = createArrayDim(3);
		if (dim == null) {
			return (DataPointer[][][]) null;
		}
		
		DataPointer[][][] result = new DataPointer[dim[2]][dim[1]][dim[0]];
		
		for (int i0 = 0; i0 < dim[2]; i0++) {
			for (int i1 = 0; i1 < dim[1]; i1++) {
				for (int i2 = 0; i2 < dim[0]; i2++) {
					if ((i0 == 0) || (i1 == 0) || (i2 == 0)) {
						result[i0][i1][i2] = null;
					} else {
						result[i0][i1][i2] = this.subscript(new int[] { i0, i1, i2 });
					}
				}
			}
		}
		
		arrayChild = result;
		return result;
	}
	/**
	 * Four-level version of the same layout. Every element with a 0 in any position is null, and
	 * the others are fresh clones from subscript.
	 */
	@Override
	public final DataPointer[][][][] createArray4() {
		int dim[] = createArrayDim(4);
		if (dim == null) {
			return (DataPointer[][][][]) null;
		}
		
		DataPointer[][][][] result = new DataPointer[dim[3]][dim[2]][dim[1]][dim[0]];
		for (int i0 = 0; i0 < dim[3]; i0++) {
			for (int i1 = 0; i1 < dim[2]; i1++) {
				for (int i2 = 0; i2 < dim[1]; i2++) {
					for (int i3 = 0; i3 < dim[0]; i3++) {
						if ((i0 == 0) || (i1 == 0) || (i2 == 0) || (i3 == 0)) {
							result[i0][i1][i2][i3] = null;
						} else {
							result[i0][i1][i2][i3] = this.subscript(new int[] { i0, i1, i2, i3 });
						}
					}
				}
			}
		}
		
		arrayChild = result;
		return result;
	}
	/**
	 * Five-level version, built the same way and stored in arrayChild.
	 */
	@Override
	public final DataPointer[][][][][] createArray5() {
		int dim[] = createArrayDim(5);
		if (dim == null) {
			return (DataPointer[][][][][]) null;
		}
		
		DataPointer[][][][][] result = new DataPointer[dim[4]][dim[3]][dim[2]][dim[1]][dim[0]];
		for (int i0 = 0; i0 < dim[4]; i0++) {
			for (int i1 = 0; i1 < dim[3]; i1++) {
				for (int i2 = 0; i2 < dim[2]; i2++) {
					for (int i3 = 0; i3 < dim[1]; i3++) {
						for (int i4 = 0; i4 < dim[0]; i4++) {
							if ((i0 == 0) || (i1 == 0) || (i2 == 0) || (i3 == 0) || (i4 == 0)) {
								result[i0][i1][i2][i3][i4] = null;
							} else {
								result[i0][i1][i2][i3][i4] = this.subscript(new int[] { i0, i1, i2, i3, i4 });
							}
						}
					}
				}
			}
		}
		
		arrayChild = result;
		return result;
	}
	/**
	 * Six-level version. Note that the number of subscript calls is the product of all dim values
	 * minus one in each dimension.
	 */
	@Override
	public final DataPointer[][][][][][] createArray6() {
		int dim[] = createArrayDim(6);
		if (dim == null) {
			return (DataPointer[][][][][][]) null;
		}
		
		DataPointer[][][][][][] result = new DataPointer[dim[5]][dim[4]][dim[3]][dim[2]][dim[1]][dim[0]];
		for (int i0 = 0; i0 < dim[5]; i0++) {
			for (int i1 = 0; i1 < dim[4]; i1++) {
				for (int i2 = 0; i2 < dim[3]; i2++) {
					for (int i3 = 0; i3 < dim[2]; i3++) {
						for (int i4 = 0; i4 < dim[1]; i4++) {
							for (int i5 = 0; i5 < dim[0]; i5++) {
								if ((i0 == 0) || (i1 == 0) || (i2 == 0) || (i3 == 0) || (i4 == 0) || (i5 == 0)) {
									result[i0][i1][i2][i3][i4][i5] = null;
								} else {
									result[i0][i1][i2][i3][i4][i5] = this.subscript(new int[] { i0, i1, i2, i3, i4, i5 });
								}
							}
						}
					}
				}
			}
		}
		
		arrayChild = result;
		return result;
	}
	/**
	 * Seven-level version of the same layout.
	 */
	@Override
	public final DataPointer[][][][][][][] createArray7() {
		int dim[] = createArrayDim(7);
		if (dim == null) {
			return (DataPointer[][][][][][][]) null;
		}
		
		DataPointer[][][][][][][] result = new DataPointer[dim[6]][dim[5]][dim[4]][dim[3]][dim[2]][dim[1]][dim[0]];
		for (int i0 = 0; i0 < dim[6]; i0++) {
			for (int i1 = 0; i1 < dim[5]; i1++) {
				for (int i2 = 0; i2 < dim[4]; i2++) {
					for (int i3 = 0; i3 < dim[3]; i3++) {
						for (int i4 = 0; i4 < dim[2]; i4++) {
							for (int i5 = 0; i5 < dim[1]; i5++) {
								for (int i6 = 0; i6 < dim[0]; i6++) {
									if ((i0 == 0) || (i1 == 0) || (i2 == 0) || (i3 == 0) || (i4 == 0) || (i5 == 0) || (i6 == 0)) {
										result[i0][i1][i2][i3][i4][i5][i6] = null;
									} else {
										result[i0][i1][i2][i3][i4][i5][i6] = this.subscript(new int[] { i0, i1, i2, i3, i4, i5, i6 });
									}
								}
							}
						}
					}
				}
			}
		}
		
		arrayChild = result;
		return result;
	}
	/**
	 * Eight-level version of the same layout.
	 */
	@Override
	public final DataPointer[][][][][][][][] createArray8() {
		int dim[] = createArrayDim(8);
		if (dim == null) {
			return (DataPointer[][][][][][][][]) null;
		}
		
		DataPointer[][][][][][][][] result = new DataPointer[dim[7]][dim[6]][dim[5]][dim[4]][dim[3]][dim[2]][dim[1]][dim[0]];
		for (int i0 = 0; i0 < dim[7]; i0++) {
			for (int i1 = 0; i1 < dim[6]; i1++) {
				for (int i2 = 0; i2 < dim[5]; i2++) {
					for (int i3 = 0; i3 < dim[4]; i3++) {
						for (int i4 = 0; i4 < dim[3]; i4++) {
							for (int i5 = 0; i5 < dim[2]; i5++) {
								for (int i6 = 0; i6 < dim[1]; i6++) {
									for (int i7 = 0; i7 < dim[0]; i7++) {
										if ((i0 == 0) || (i1 == 0) || (i2 == 0) || (i3 == 0) || (i4 == 0) || (i5 == 0) || (i6 == 0) || (i7 == 0)) {
											result[i0][i1][i2][i3][i4][i5][i6][i7] = null;
										} else {
											result[i0][i1][i2][i3][i4][i5][i6][i7] = this.subscript(new int[] { i0, i1, i2, i3, i4, i5, i6, i7 });
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		arrayChild = result;
		return result;
	}

	/**
	 * Re-points the elements of an array built earlier instead of cloning new ones. Each element
	 * at index 1 or above moves to this pointer's current storage and address, so each such slot
	 * must already hold an element. Slot 0 is reset to null.
	 */
	public final DataPointer[] createArray1(DataPointer[] result) {
		int dim[] = createArrayDim(1);
		if (dim == null) {
			return null;
		}
		
		result[0] = null;
		
		// Storage and base address are read once, so every element is placed relative to the same
		// base.
		Memory memory = pointerMemory;
		int offset = pointerAddress;
		for (int i0 = 1; i0 < dim[0]; i0++) {
			result[i0].updateSubscript(new int[] { i0 }, memory, offset);
		}

		arrayChild = result;
		return result;
	}

	/**
	 * Two-level reuse version: slots with a 0 index are set to null and the rest are moved in
	 * place.
	 */
	public final DataPointer[][] createArray2(DataPointer[][] result) {
		int dim[] = createArrayDim(2);
		if (dim == null) {
			return (DataPointer[][]) null;
		}
		
		Memory memory = pointerMemory;
		int offset = pointerAddress;
		for (int i0 = 0; i0 < dim[1]; i0++) {
			for (int i1 = 0; i1 < dim[0]; i1++) {
				if ((i0 == 0) || (i1 == 0)) {
					result[i0][i1] = null;
				} else {
					result[i0][i1].updateSubscript(new int[] { i0, i1 }, memory, offset);
				}
			}
		}
		
		arrayChild = result;
		return result;
	}
	/**
	 * Three-level reuse version; dim is read in reverse, as in createArray3.
	 */
	public final DataPointer[][][] createArray3(DataPointer[][][] result) {
		int dim[] = createArrayDim(3);
		if (dim == null) {
			return (DataPointer[][][]) null;
		}
		
		Memory memory = pointerMemory;
		int offset = pointerAddress;
		for (int i0 = 0; i0 < dim[2]; i0++) {
			for (int i1 = 0; i1 < dim[1]; i1++) {
				for (int i2 = 0; i2 < dim[0]; i2++) {
					if ((i0 == 0) || (i1 == 0) || (i2 == 0)) {
						result[i0][i1][i2] = null;
					} else {
						result[i0][i1][i2].updateSubscript(new int[] { i0, i1, i2 }, memory, offset);
					}
				}
			}
		}
		
		arrayChild = result;
		return result;
	}
	/**
	 * Four-level reuse version of the same in-place update.
	 */
	public final DataPointer[][][][] createArray4(DataPointer[][][][] result) {
		int dim[] = createArrayDim(4);
		if (dim == null) {
			return (DataPointer[][][][]) null;
		}
		
		Memory memory = pointerMemory;
		int offset = pointerAddress;
		for (int i0 = 0; i0 < dim[3]; i0++) {
			for (int i1 = 0; i1 < dim[2]; i1++) {
				for (int i2 = 0; i2 < dim[1]; i2++) {
					for (int i3 = 0; i3 < dim[0]; i3++) {
						if ((i0 == 0) || (i1 == 0) || (i2 == 0) || (i3 == 0)) {
							result[i0][i1][i2][i3] = null;
						} else {
							result[i0][i1][i2][i3].updateSubscript(new int[] { i0, i1, i2, i3 }, memory, offset);
						}
					}
				}
			}
		}
		
		arrayChild = result;
		return result;
	}
	/**
	 * Five-level reuse version of the same in-place update.
	 */
	public final DataPointer[][][][][] createArray5(DataPointer[][][][][] result) {
		int dim[] = createArrayDim(5);
		if (dim == null) {
			return (DataPointer[][][][][]) null;
		}
		
		Memory memory = pointerMemory;
		int offset = pointerAddress;
		for (int i0 = 0; i0 < dim[4]; i0++) {
			for (int i1 = 0; i1 < dim[3]; i1++) {
				for (int i2 = 0; i2 < dim[2]; i2++) {
					for (int i3 = 0; i3 < dim[1]; i3++) {
						for (int i4 = 0; i4 < dim[0]; i4++) {
							if ((i0 == 0) || (i1 == 0) || (i2 == 0) || (i3 == 0) || (i4 == 0)) {
								result[i0][i1][i2][i3][i4] = null;
							} else {
								result[i0][i1][i2][i3][i4].updateSubscript(new int[] { i0, i1, i2, i3, i4 }, memory, offset);
							}
						}
					}
				}
			}
		}
		
		arrayChild = result;
		return result;
	}
	/**
	 * Six-level reuse version of the same in-place update.
	 */
	public final DataPointer[][][][][][] createArray6(DataPointer[][][][][][] result) {
		int dim[] = createArrayDim(6);
		if (dim == null) {
			return (DataPointer[][][][][][]) null;
		}
		
		Memory memory = pointerMemory;
		int offset = pointerAddress;
		for (int i0 = 0; i0 < dim[5]; i0++) {
			for (int i1 = 0; i1 < dim[4]; i1++) {
				for (int i2 = 0; i2 < dim[3]; i2++) {
					for (int i3 = 0; i3 < dim[2]; i3++) {
						for (int i4 = 0; i4 < dim[1]; i4++) {
							for (int i5 = 0; i5 < dim[0]; i5++) {
								if ((i0 == 0) || (i1 == 0) || (i2 == 0) || (i3 == 0) || (i4 == 0) || (i5 == 0)) {
									result[i0][i1][i2][i3][i4][i5] = null;
								} else {
									result[i0][i1][i2][i3][i4][i5].updateSubscript(new int[] { i0, i1, i2, i3, i4, i5 }, memory, offset);
								}
							}
						}
					}
				}
			}
		}
		
		arrayChild = result;
		return result;
	}
	/**
	 * Seven-level reuse version of the same in-place update.
	 */
	public final DataPointer[][][][][][][] createArray7(DataPointer[][][][][][][] result) {
		int dim[] = createArrayDim(7);
		if (dim == null) {
			return (DataPointer[][][][][][][]) null;
		}
		
		Memory memory = pointerMemory;
		int offset = pointerAddress;
		for (int i0 = 0; i0 < dim[6]; i0++) {
			for (int i1 = 0; i1 < dim[5]; i1++) {
				for (int i2 = 0; i2 < dim[4]; i2++) {
					for (int i3 = 0; i3 < dim[3]; i3++) {
						for (int i4 = 0; i4 < dim[2]; i4++) {
							for (int i5 = 0; i5 < dim[1]; i5++) {
								for (int i6 = 0; i6 < dim[0]; i6++) {
									if ((i0 == 0) || (i1 == 0) || (i2 == 0) || (i3 == 0) || (i4 == 0) || (i5 == 0) || (i6 == 0)) {
										result[i0][i1][i2][i3][i4][i5][i6] = null;
									} else {
										result[i0][i1][i2][i3][i4][i5][i6].updateSubscript(new int[] { i0, i1, i2, i3, i4, i5, i6 }, memory, offset);
									}
								}
							}
						}
					}
				}
			}
		}
		
		arrayChild = result;
		return result;
	}
	/**
	 * Eight-level reuse version of the same in-place update.
	 */
	public final DataPointer[][][][][][][][] createArray8(DataPointer[][][][][][][][] result) {
		int dim[] = createArrayDim(8);
		if (dim == null) {
			return (DataPointer[][][][][][][][]) null;
		}
		
		Memory memory = pointerMemory;
		int offset = pointerAddress;
		for (int i0 = 0; i0 < dim[7]; i0++) {
			for (int i1 = 0; i1 < dim[6]; i1++) {
				for (int i2 = 0; i2 < dim[5]; i2++) {
					for (int i3 = 0; i3 < dim[4]; i3++) {
						for (int i4 = 0; i4 < dim[3]; i4++) {
							for (int i5 = 0; i5 < dim[2]; i5++) {
								for (int i6 = 0; i6 < dim[1]; i6++) {
									for (int i7 = 0; i7 < dim[0]; i7++) {
										if ((i0 == 0) || (i1 == 0) || (i2 == 0) || (i3 == 0) || (i4 == 0) || (i5 == 0) || (i6 == 0) || (i7 == 0)) {
											result[i0][i1][i2][i3][i4][i5][i6][i7] = null;
										} else {
											result[i0][i1][i2][i3][i4][i5][i6][i7].updateSubscript(new int[] { i0, i1, i2, i3, i4, i5, i6, i7 }, memory, offset);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		arrayChild = result;
		return result;
	}
	
	/**
	 * Computes an element's position from a base offset the same way subscript does, but moves
	 * this object in place. It also adopts memory's alwaysFlush setting and does no range check on
	 * the indices. Returns null, after an error, when there are more indices than table levels.
	 */
	private final DataPointer updateSubscript(int[] usingIndex, Memory memory, int offset) {
		try {
			Variable temp = this;
			int dimension;
			int dimension_subscript;
			
			dimension = usingIndex.length-1;
			while (true) {
				// Skip group levels that are not tables
				if ((temp != null) && (!temp.isArray())) {
					temp = temp.parent;
					continue;
				}
				if (temp == null) {
					CobolException.runtimeError("Table Subscript has illegal depth on " + getName() + ".", null);
					return null;
				}
				dimension_subscript = usingIndex[dimension--] - 1;
				offset += (dimension_subscript * temp.itemSize);
				if (dimension < 0) {
					alwaysFlush = memory.alwaysFlush;
					pointerMemory = memory; 
					pointerAddress = offset;
					setTableElement();
					return this;
				} else {
					temp = temp.parent;
				}
			}
		} catch (Exception e) {
			if (LogSetup.IS_LOGGING_INFO) {
				LogSetup.LOGGER.info("catch (Exception e)");
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Returns the element at idxArray when checkBounds accepts it. If the check fails and
	 * handleBoundsError returns, slot [0] is returned instead, and the createArray methods leave
	 * that slot null.
	 */
	public DataPointer get(DataPointer[] array, int[] idxArray) {
		if (checkBounds(idxArray)) {
			return array[idxArray[0]];
		} else {
			handleBoundsError(Arrays.toString(idxArray));
		}
		return array[0];
	}

	/**
	 * Two-dimensional form of the bounds-checked lookup, falling back to [0][0].
	 */
	public DataPointer get(DataPointer[][] array, int[] idxArray) {
		if (checkBounds(idxArray)) {
			return array[idxArray[0]][idxArray[1]];
		} else {
			handleBoundsError(Arrays.toString(idxArray));
		}
		return array[0][0];
	}
	
	/**
	 * Three-dimensional form of the bounds-checked lookup.
	 */
	public DataPointer get(DataPointer[][][] array, int[] idxArray) {
		if (checkBounds(idxArray)) {
			return array[idxArray[0]][idxArray[1]][idxArray[2]];
		} else {
			handleBoundsError(Arrays.toString(idxArray));
		}
		return array[0][0][0];
	}
	
	/**
	 * Four-dimensional form of the bounds-checked lookup.
	 */
	public DataPointer get(DataPointer[][][][] array, int[] idxArray) {
		if (checkBounds(idxArray)) {
			return array[idxArray[0]][idxArray[1]][idxArray[2]][idxArray[3]];
		} else {
			handleBoundsError(Arrays.toString(idxArray));
		}
		return array[0][0][0][0];
	}
	
	/**
	 * Five-dimensional form of the bounds-checked lookup.
	 */
	public DataPointer get(DataPointer[][][][][] array, int[] idxArray) {
		if (checkBounds(idxArray)) {
			return array[idxArray[0]][idxArray[1]][idxArray[2]][idxArray[3]][idxArray[4]];
		} else {
			handleBoundsError(Arrays.toString(idxArray));
		}
		return array[0][0][0][0][0];
	}
	
	/**
	 * Six-dimensional form of the bounds-checked lookup.
	 */
	public DataPointer get(DataPointer[][][][][][] array, int[] idxArray) {
		if (checkBounds(idxArray)) {
			return array[idxArray[0]][idxArray[1]][idxArray[2]][idxArray[3]][idxArray[4]][idxArray[5]];
		} else {
			handleBoundsError(Arrays.toString(idxArray));
		}
		return array[0][0][0][0][0][0];
	}
	
	/**
	 * Seven-dimensional form of the bounds-checked lookup.
	 */
	public DataPointer get(DataPointer[][][][][][][] array, int[] idxArray) {
		if (checkBounds(idxArray)) {
			return array[idxArray[0]][idxArray[1]][idxArray[2]][idxArray[3]][idxArray[4]][idxArray[5]][idxArray[6]];
		} else {
			handleBoundsError(Arrays.toString(idxArray));
		}
		return array[0][0][0][0][0][0][0];
	}
	
	/**
	 * Eight-dimensional form of the bounds-checked lookup.
	 */
	public DataPointer get(DataPointer[][][][][][][][] array, int[] idxArray) {
		if (checkBounds(idxArray)) {
			return array[idxArray[0]][idxArray[1]][idxArray[2]][idxArray[3]][idxArray[4]][idxArray[5]][idxArray[6]][idxArray[7]];
		} else {
			handleBoundsError(Arrays.toString(idxArray));
		}
		return array[0][0][0][0][0][0][0][0];
	}

	/**
	 * internalPointerOf reads this flag: when it is set, blocks that are not direct-encoded are
	 * registered through makeSharedMemory.
	 */
	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	/**
	 * Holds either the encoded pointer itself or FLAG_USECONTENT (-1), meaning the value lives in
	 * the pointer's own storage. The public constructors start it at -1.
	 */
	int internalPointer;

	/**
	 * Length of the target in bytes, taken from the source variable or byte array and copied by
	 * setPointerToPointer.
	 */
	int dataSize;
	/**
	 * Backing field for isShared. It stays false until setShared or setPointerToSharedBytes sets
	 * it.
	 */
	private boolean shared;
}
