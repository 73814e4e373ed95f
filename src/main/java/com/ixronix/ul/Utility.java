/*
 * Provides static helpers used elsewhere in the package: converting between BitSet and long,
 * looking up Android resource IDs by reflection, and range-checking calibration date fields.
 */
package com.ixronix.ul;

import android.content.Context;

import java.util.BitSet;

class Utility {
    /**
     * bs.length() is one past the highest set bit, so an empty set gives 0. Bit i becomes 2^i;
     * bits {0,2} give 5.
     */
    static long BitSetToNumber(BitSet bs) {
        long value = 0;
        for (int i = 0; i < bs.length(); i++) {
            if (bs.get(i)) {
                value |= 1L << i;
            }
        }
        return value;
    }
    
    /**
     * Only the lowest numBits bits are copied; value 5 with numBits 2 sets just bit 0.
     */
    static BitSet NumberToBitSet(long value, int numBits) {
        BitSet bitSet = new BitSet();
        for (int i = 0; i < numBits; i++) {
            bitSet.set(i, ((1L << i) & value) != 0);
        }
        return bitSet;
    }
    
    /**
     * Returns 0 when the context is null, the R class or nested class is missing, or the field is
     * absent.
     */
    static int getResourseIdByName(Context context, String className, String name) {    
        int resId = 0;
        if (context != null) {
            String packageName = context.getPackageName();
            try {
                Class<?> r = Class.forName(packageName + ".R");
        
                Class<?>[] classes = r.getClasses();
                Class<?> desireClass = null; 
                
                // nested R classes are named <package>.R$<className>
                for (Class<?> c : classes) {
                    // The split takes the part after '$', the nested class's simple name.
                    if (c.getName().split("\\$")[1].equals(className)) {
                        desireClass = c;
                        break; 
                    }
                }
        
                if (desireClass != null)
                    resId = desireClass.getField(name).getInt(desireClass);
            } catch (ClassNotFoundException | IllegalArgumentException | SecurityException | IllegalAccessException | NoSuchFieldException e) {
            }    
        }
        
        return resId;
    }
    
    /**
     * Year is not checked, and day is checked only against 1..31 rather than per month, so 31
     * February passes.
     */
    static boolean isCalDateValid(int year, int month, int day, int hours, int minutes, int seconds) {
        boolean validDate = false;
        if (month > 0 && month <= 12) {
            if (day > 0 && day <= 31) {
                if (hours >= 0 && hours < 24) {
                    if (minutes >= 0 && minutes < 60) {
                        if (seconds >= 0 && seconds < 60) {
                            validDate = true;
                        }
                    }
                }
            }
        }
        
        return validDate;
    }
}
