// Stand-in for Embeddium's Control: the widget kind of an option.
package org.embeddedt.embeddium.api.options.control;

public interface Control<T> {
}
