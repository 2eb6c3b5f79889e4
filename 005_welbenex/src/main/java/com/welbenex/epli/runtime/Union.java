package com.welbenex.epli.runtime;

import java.util.Arrays;

/**
 * This class is used to compile the PL/I UNION datatype into Java.
 * This class implements the UNION datatype as a set of "pass-by-reference"
 * members. An Element of type Union<T> contained within a Group "is"
 * a reference to an object of type T. A String Element within a group
 * should be declared as a type Union<String>.
 * A Union<T> either refers directly to an object of type T, or overlays
 * another Union<T> at an offset and length.
 *
 * @see OFF
 * @see Group
*/
public class Union<T> {
	public static final int BYTES = 0;

	protected T ref;				// A reference to an object of type T.
	protected Union<T> uni;	// A reference to a reference.
	protected int off;			// The offset into the reference.
	protected int len;			// The length of the reference.
	
	/**
	 *	Construct an undefined "pointer" reference.
	 *
	 */
	public Union() {
		ref = null;
		uni = null;
		off = 0;
		len = 0;
	}
	
	/**
	 * Create an Union from a reference to an object of type T.
	 * 
	 * @param ref The object to which this Union will refer.
	 */
	public Union(T ref) {

		this.ref = ref;
		this.uni = null;
		this.off = 0;
		this.len = 0;
	}

	/**
	 * Create a Union that overlays another Union at the given
	 * offset and length.
	 * 
	 * @param uni The Union overlaid by this Union.
	 * @param off The offset into the overlaid Union.
	 * @param len The length of this Union.
	 */
	public Union(Union<T> uni, int off, int len) {
		this.ref = null;
		this.uni = uni;
		this.off = off;
		this.len = len;
	}

	/**
	 * Return the object referenced by this UNION, or null
	 * if this UNION overlays another one.
	 * 
	 * @return The value referenced to by this union.
	 */
	public T get() {
		// Raises ERROR/NULLPOINTER when the Union refers to nothing at all, for example after the
		// no-argument constructor.
		if (ref == null && uni == null)
			Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.NULLPOINTER);
		if (ref != null)
			return ref;
		uni.toBytes();
		return null;
	}

	/**
	 * Bind a Union to an object capable of being referenced by a Union<T>,
	 * or write it into the overlaid Union at this Union's offset and length.
	 *
	 * @param obj The value referenced to by this union.
	 */
	@SuppressWarnings("unchecked")
	public Union<T> set(T obj) {
		if (uni != null) {
			byte[] bytes = EPLIConversion.toBytes(obj);
			uni.set((T) EPLIConversion.derefine(uni.ref, Arrays.copyOf(bytes, Math.min(len, bytes.length)), off));
		}
		else
			ref = obj;
		return this;
	}

	/**
	 * Needs a direct ref. An overlay Union raises NULLPOINTER here because its ref is null.
	 */
	public byte[] toBytes() {
		if (ref == null)
			Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.NULLPOINTER);
		return EPLIConversion.toBytes(ref);
	} // toBytes()
	
	/**
	 * Decodes with the existing ref object as the model; structures and other values set in
	 * place stay the same object, others are replaced.
	 */
	public Union<T> fromBytes(byte[] bytes) {
		if (ref == null)
			Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.NULLPOINTER);
		ref = EPLIConversion.fromBytes(ref, new ByteBuilder(bytes));
		return this;
	}

	@Override
	public String toString() {
		if (ref == null)
			Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.NULLPOINTER);
		return ref.toString();
	} // toString()

	
	static public void main(String args[]) {
		System.out.println("Elastic PL/I UNION datatype unit test" );
		

		@SuppressWarnings("serial")
		// Define an embedded group A.
		class A extends Group {
			@OFF(0) Union<Short>	b = new Union<Short>(Short.valueOf((short)0));
			@OFF(2) Union<Integer>	c = new Union<Integer>(Integer.valueOf(0));
			@CHAR(10) @OFF(6) Union<String> 	d = new Union<String>("          ");
		}
		// Instantiate a group A.
		A a = new A();

		// Define an embedded group W.
		@SuppressWarnings("serial")
		class W extends Group {
			@OFF(0) Union<Short>	x ;
			@OFF(2) Union<Integer>	y ;
			@CHAR(10) @OFF(6) Union<String> z ;
		}
		W w = new W();
 
		// Share A's elements with W.
		w.x = a.b;				// W's x becomes A's b.
		w.y = a.c;				// W's y becomes A's c.
		w.z = a.d;				// W's z becomes A's d.
		
		a.b.set((short)1);
		a.c.set(11);
		a.d.set("bad");
		
		w.x.set((short)2);
		w.y.set(22);
		w.z.set("hi");
		// The != comparison is intentional: it checks object identity, showing that both fields
		// reach the same boxed value.
		if (a.b.get() != w.x.get()	
		  || a.b.get().shortValue() != 2
		  || a.c.get() != w.y.get()
		  || w.y.get().intValue() != 22
		  || !a.d.get().equals(w.z.get()) )
			System.out.println("FAIL - elements are not shared among structures");
		else {
			System.out.println("PASS - elements are shared among structures");
		}
		System.out.println("   A: "+a.b+", "+a.c+", "+a.d); 		 
		System.out.println("   W: "+w.x+", "+w.y+", "+w.z); 		 
		System.out.println() ;
	
		// Now check reference semantics when using a single field.
		@SuppressWarnings("serial")
		class G extends Group {
			@OFF(0) Short	h = (short)0;
			@OFF(2) Union<Integer>	i1 = new Union<Integer>().set(0);
			/**
			 * i2 aliases i1, the Java counterpart of two PL/I fields at the same offset.
			 */
			@OFF(2) Union<Integer>	i2 = i1;
			@OFF(6) @CHAR(10)String j = new String("          ");
		}
		G g = new G();
		g.h = (short)1;	
		g.i1.set(77);	
		g.i2.set(88);	
		g.j = "there";
		if (g.i1.get() != g.i2.get()
			|| g.i1.get().intValue() != 88)
			System.out.println("FAIL - union of two elements are not shared within structure");
		else
			System.out.println("PASS - union of two elements are shared within structure");
		System.out.println("   G: "+g.h+", "+g.i1+", "+g.i2+", "+g.j); 
		
		
		// Create a structure whose elements each overlay a part of a
		// 38-character buffer.
		Union<String> iAllowRec = new Union<String>(EPLI.toFixedChar("", 38));
		@SuppressWarnings("serial")
		class IAllowStr extends Group {
			@CHAR(6) Union<String> seqNo = new Union<String>(iAllowRec,0,6);
			@CHAR(4) Union<String> fill0 = new Union<String>(iAllowRec,6,4);
			@CHAR(18) Union<String>  descript = new Union<String>(iAllowRec,10,18);
			@CHAR(2)  Union<String> fill1 = new Union<String>(iAllowRec,28,2);
			@CHAR(8)  Union<String> fileDate = new Union<String>(iAllowRec,30,8);
		}
		IAllowStr iAllowStr = new IAllowStr();
		
		System.out.println("buffer overlay test");
		iAllowStr.seqNo.set("9TJQKA");						
		iAllowStr.descript.set(EPLI.toFixedChar("Straight Part", 18));
		System.out.println("   buffer='"+iAllowRec+"'"); 
	}  // main
}
