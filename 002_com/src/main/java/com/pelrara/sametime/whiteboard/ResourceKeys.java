package com.pelrara.sametime.whiteboard;

/**
 * Names of the whiteboard's resource bundles and of the keys read from them. The configuration
 * bundle holds the document and page names, the title and the switches; the resources bundle holds
 * the toolbar labels and the document image sets.
 */
interface ResourceKeys {
	String CONFIG_BUNDLE = "WhiteboardConfig";
	String RESOURCES_BUNDLE = "WhiteboardResources";

	/**
	 * Fallback when a key is missing from its bundle.
	 */
	String DEFAULT_VALUE = "";
	/** The value of a switch that is off. */
	String DISABLED_VALUE = "";

	String TITLE_KEY = "whiteboard.title";
	String DEFAULT_DOCUMENT_NAME_KEY = "whiteboard.document.name";
	String DEFAULT_PAGE_TITLE_KEY = "whiteboard.page.title";
	String PAGE_NAME_PREFIX_KEY = "whiteboard.page.prefix";
	String COMPATIBILITY_MODE_KEY = "whiteboard.compatibility";
	String DOC_COUNT = "whiteboard.documents.count";
	String DOC_NAME_PREFIX = "whiteboard.documents.prefix";
	String LABEL_TEXT = "whiteboard.navigator.label";
	String HIDE_NAVIGATOR = "whiteboard.navigator.hide";

	/** Toolbar label of each drawing tool: the key followed by the tool number. */
	String TOOL_LABEL_PREFIX = "whiteboard.tool.";
}
