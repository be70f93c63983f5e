// Stand-in for Embeddium's Control: the widget kind of an option.
package org.embeddedt.embeddium.api.options.control;

import org.embeddedt.embeddium.api.options.structure.Option;

public interface Control<T> {
    Option<T> getOption();
}
