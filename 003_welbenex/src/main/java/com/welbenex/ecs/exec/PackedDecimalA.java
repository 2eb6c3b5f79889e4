package com.welbenex.ecs.exec;

/**
 * Packed decimal with the sign nibble F for positive values of signed items, as some compilers
 * write it; otherwise as PackedDecimalI.
 */
public class PackedDecimalA extends PackedDecimalI {
    static final long serialVersionUID = 1L;

    @Override
    protected int positiveSign() {
        return 0xF;
    }

    @Override
    public String getClassName() {
        return "com.welbenex.ecs.exec.PackedDecimalA";
    }

    @Override
    public String getUsage() {
        return "PackedDecimalA";
    }

    @Override
    public int getType() {
        return getBasicType(208);
    }
}
