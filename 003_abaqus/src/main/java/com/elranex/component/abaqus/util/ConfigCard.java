package com.elranex.component.abaqus.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A keyword card of the input part of the configuration: the keyword line ("*ELASTIC,
 * TYPE=ISOTROPIC") and a template for each data line of its records, naming the fields
 * ("YoungsModulus, PoissonRatio, Temp"). In a template, "<<x>>" puts the field's value into the
 * parameter names, a last field holding "%%" lets the line have fewer fields, and "%%r" lets the
 * line repeat.
 */
public class ConfigCard {
    /** Keywords that give a material's behaviour: they follow a *MATERIAL line, whose name= names them. */
    private static final Set<String> MATERIAL_OPTIONS = new HashSet<String>(Arrays.asList("*acoustic medium",
            "*anneal temperature", "*brittle cracking", "*brittle failure", "*brittle shear", "*cap hardening",
            "*cap plasticity", "*cast iron compression hardening", "*conductivity", "*creep", "*damping",
            "*density", "*dielectric", "*diffusivity", "*drucker prager", "*drucker prager hardening", "*elastic",
            "*expansion", "*fail strain", "*fail stress", "*hyperelastic", "*hypoelastic", "*hysteresis",
            "*joule heat fraction", "*latent heat", "*permeability", "*plastic", "*specific heat", "*swelling",
            "*viscous"));

    private final String name;
    private final String[][] lines;

    /**
     * @param head the keyword line
     * @param body the data line templates, one a line
     */
    public ConfigCard(String head, String body) {
        this.name = head;
        String[] templates = body.length() == 0 ? new String[0] : body.split("\n");
        lines = new String[templates.length][];
        for (int i = 0; i < templates.length; i++) {
            lines[i] = templates[i].split(",", -1);
        }
    }

    /** The keyword line. */
    public String getName() {
        return name;
    }

    public int getLineCount() {
        return lines.length;
    }

    /** The fields of the template of that data line, the same array on each call; null past the last. */
    public String[] getLine(int index) {
        return index < lines.length ? lines[index] : null;
    }

    /**
     * The keyword of the block this card belongs to, in lower case ("*material" for the material
     * behaviours), or "" when it stands alone.
     */
    public String getBlock() {
        String keyword = (name.indexOf(',') != -1 ? name.substring(0, name.indexOf(',')) : name).trim().toLowerCase();
        return MATERIAL_OPTIONS.contains(keyword) ? "*material" : "";
    }
}
