/*
 * Enumerates four grid choices, each giving a localized display name through ResMgr with an
 * English fallback. A static map, built once from the constant names, lets fromString turn a
 * stored name back into its constant.
 */
package com.elranex.component.abaqus.util;

import com.elranex.sdk.resmgr.ResMgr;

import java.util.HashMap;
import java.util.Map;

public enum GridType {

    NONE {
        @Override
        public String getDisplayName() {
            return ResMgr.getMessage(CLASS, 19045, "None");
        }
    },

    CUSTOM {
        @Override
        public String getDisplayName() {
            return ResMgr.getMessage(CLASS, 67299, "Custom");
        }
    },

    ABAQUS {
        @Override
        public String getDisplayName() {
            return ResMgr.getMessage(CLASS, 6307, "Abaqus");
        }
    },

    PLUGIN {
        @Override
        public String getDisplayName() {
            return ResMgr.getMessage(CLASS, 45540, "Plug-in");
        }
    };
    
    

    private static final transient Class CLASS = GridType.class;

    /**
     * Keys come from toString(), which is the constant name here because no constant overrides it.
     */
    private static final Map<String, GridType> stringToEnum = new HashMap<String, GridType>(); 

    public abstract String getDisplayName(); 
    
    static {
        
        for (GridType t : values()) {
            
            stringToEnum.put(t.toString(), t); 
        }
    }
    
    /**
     * Exact, case-sensitive lookup: 'ABAQUS' returns ABAQUS, while 'Abaqus' (the display text), an
     * unknown name or null returns null.
     */
    public static GridType fromString(String value) {
        
        return stringToEnum.get(value); 
    }
}
