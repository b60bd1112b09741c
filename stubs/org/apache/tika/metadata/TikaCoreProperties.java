/*
 * Stand-in for the host framework, not the real one: the metadata keys every parser shares.
 */
package org.apache.tika.metadata;

/**
 * Metadata keys shared by all parsers; the descriptive ones are Dublin Core names.
 */
public interface TikaCoreProperties {

    /** How an embedded resource is used by the document holding it. */
    enum EmbeddedResourceType {
        INLINE, THUMBNAIL
    }

    Property TITLE = new Property("dc:title");

    Property CREATOR = new Property("dc:creator");

    Property PUBLISHER = new Property("dc:publisher");

    Property DESCRIPTION = new Property("dc:description");

    Property IDENTIFIER = new Property("dc:identifier");

    Property SUBJECT = new Property("dc:subject");

    Property CONTRIBUTOR = new Property("dc:contributor");

    Property RIGHTS = new Property("dc:rights");

    Property LANGUAGE = new Property("dc:language");

    Property CREATED = new Property("dcterms:created");

    Property IS_ENCRYPTED = new Property("encrypted");

    Property RESOURCE_NAME_KEY = new Property("resourceName");

    Property EMBEDDED_RESOURCE_TYPE = new Property("embeddedResourceType");

    /** Problems a parse recorded and went on from. */
    Property TIKA_META_EXCEPTION_WARNING = new Property("warning");
}
