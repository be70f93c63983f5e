// Stand-in for Embeddium's OptionImpact.
package org.embeddedt.embeddium.api.options.structure;

public enum OptionImpact {
    LOW,
    MEDIUM,
    HIGH,
    VARIES
}
