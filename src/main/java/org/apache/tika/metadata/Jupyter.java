package org.apache.tika.metadata;

/**
 * Metadata keys of Jupyter notebooks, set by the notebook parser.
 */
public interface Jupyter {

    /** The kernelspec's name, e.g. {@code python3}. */
    Property KERNEL = new Property("jupyter:kernel");

    /** The language the cells are written in, e.g. {@code python}. */
    Property LANGUAGE = new Property("jupyter:language");

    /** The notebook format, major and minor, e.g. {@code 4.5}. */
    Property NBFORMAT = new Property("jupyter:nbformat");
}
