/*
 * Keeps one whiteboard document's pages in three collections: an ordered Vector plus lookup tables
 * by id and by name. addPage and removePage update all three together under the Vector's lock.
 * Pages are made through createPage, which draws ids from a counter when none is given. Fonts,
 * images, thumbnails and activation requests are passed on to the WhiteboardHost given to the
 * constructor.
 */
package com.pelrara.sametime.whiteboard;

import com.pelrara.sametime.util.BaseImageResource;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class WhiteboardDocumentImpl implements WhiteboardDocument {
	private Vector pages;
	private Hashtable pagesById;
	/**
	 * A later page with the same name replaces the earlier entry here, while the Vector keeps both
	 * pages.
	 */
	private Hashtable pagesByName;
	private int documentId;
	private String name;
	private boolean active;
	private PageModel activePage;
	private WhiteboardHost host;

	protected FontMetrics getFontMetrics(Font font) {
		return host.getFontMetrics2(font);
	}

	protected Image getImage(int flags, int objectType) {
		return host.getImage(flags, objectType);
	}

	/**
	 * Walks the by-name table and hands each page the counter; the loop's update clause makes the
	 * call after each element is fetched.
	 */
	protected void dispatchPageEvent(SequenceCounter sequencecounter) {
		Enumeration pageList = pagesByName.elements();
		WhiteboardPage whiteboardpage = null;
		for (; pageList.hasMoreElements(); ((PageModel) whiteboardpage)
				.setSequenceCounter(sequencecounter))
			whiteboardpage = (PageModel) pageList
					.nextElement();

	}

	/**
	 * Returns null for a document with no pages; otherwise returns a shallow copy taken under the
	 * Vector's lock.
	 */
	public Vector getPages() {
		Vector vector = null;
		Vector lock = pages;
		synchronized (lock) {
			if (pages.size() > 0)
				vector = (Vector) pages.clone();

		}
		return vector;
	}

	protected PageModel getPageById(int id) {
		Integer integer = new Integer(id);
		return (PageModel) pagesById.get(integer);
	}

	protected PageModel getPageByName(String pageName) {
		return (PageModel) pagesByName.get(pageName);
	}

	/**
	 * Disposal happens outside the lock, after the page has left all three collections.
	 */
	protected void removePage(PageModel pageModel) {
		if (pageModel != null) {
			Vector vector = pages;
			synchronized (vector) {
				pages.removeElement(pageModel);
				pagesByName.remove(pageModel.getName());
				Integer integer = new Integer(pageModel.getId());
				pagesById.remove(integer);
			}
			pageModel.dispose();
		}
	}

	protected void addPage(PageModel pageModel) {
		if (pageModel != null) {
			Vector vector = pages;
			synchronized (vector) {
				pages.addElement(pageModel);
				pagesByName.put(pageModel.getName(), pageModel);
				Integer integer = new Integer(pageModel.getId());
				pagesById.put(integer, pageModel);
			}
		}
	}

	/**
	 * Neighbours follow the Vector's insertion order, while the ends are decided by the page's own
	 * isFirstPage and isLastPage.
	 */
	protected synchronized WhiteboardPage getPreviousPage(WhiteboardPage page) {
		WhiteboardPage wpage = null;
		if (false == page.isFirstPage()) {
			wpage = (WhiteboardPage) pages.elementAt(pages.indexOf(page) - 1);

		}
		return wpage;
	}

	protected synchronized WhiteboardPage getNextPage(WhiteboardPage page) {
		WhiteboardPage wpage = null;
		if (false == page.isLastPage()) {
			wpage = (WhiteboardPage) pages.elementAt(pages.indexOf(page) + 1);
		}
		return wpage;
	}

	/**
	 * Vector.lastElement throws NoSuchElementException on a document with no pages, and
	 * getFirstPage behaves the same way.
	 */
	public WhiteboardPage getLastPage() {
		return (WhiteboardPage) pages.lastElement();
	}

	public WhiteboardPage getFirstPage() {
		return (WhiteboardPage) pages.firstElement();
	}

	/**
	 * With no page set active, falls back to the page with id 1, which may be null.
	 */
	public WhiteboardPage getActivePage() {
		WhiteboardPage whiteboardpage = activePage;
		if (whiteboardpage == null) {
			Integer integer = new Integer(1);
			whiteboardpage = (WhiteboardPage) pagesById.get(integer);
		}
		return whiteboardpage;
	}

	protected void setActivePage(PageModel pageModel) {
		activePage = pageModel;
	}

	/**
	 * An id of 0 allocates the next unused counter value; an existing page with that id is returned
	 * unchanged, and its name and image are not updated.
	 */
	public synchronized PageModel createPage(String pageName, int id,
			BaseImageResource baseimage, SequenceCounter sequencecounter) {
		PageModel ppage = null;
		if (id == 0) {
			do {
				id = nextPageId();
			} while (getPageById(id) != null);
		}
		ppage = getPageById(id);
		if (ppage == null) {
			ppage = new PageModel(pageName, id, baseimage, this,
					sequencecounter);
			addPage(ppage);
		}
		return ppage;
	}

	public int getPageCount() {
		return pages.size();
	}

	protected void onClose() {

	}

	public boolean isActive() {
		return active;
	}

	protected void onOpen() {

	}

	protected Image getThumbnail(int pageId) {
		return host.getThumbnail(pageId);
	}

	protected int requestPageActivation(WhiteboardPage page, int flags)
			throws SecurityException {
		return host.requestPageActivation(page, flags);
	}

	/**
	 * A SecurityException from the host is swallowed and reported as 0.
	 */
	public int activateRequest(int i) {
		int result = 0;
		try {
			result = host.requestDocumentActivation(this, i);
		} catch (SecurityException ex) {
		}
		return result;
	}

	public int activateRequest() {
		return activateRequest(0);
	}

	public int getId() {
		return documentId;
	}

	protected void setId(int id) {
		documentId = id;
	}

	public String getName() {
		return name;
	}

	protected void setName(String name) {
		this.name = name;
	}

	/**
	 * Only nextPageId changes it.
	 */
	private int pageCounter = 0;

	/**
	 * Ids start at 1 and only grow; explicit ids passed to createPage do not advance the counter,
	 * so createPage skips a generated id that a page already holds.
	 */
	protected int nextPageId() {
		pageCounter++;
		return pageCounter;
	}

	/**
	 * Disposes every page under the Vector's lock but leaves the collections' contents in place.
	 */
	protected void destroyPages() {
		Vector vector = pages;
		synchronized (vector) {
			if (pages.size() > 0) {
				Enumeration pageList = pages.elements();
				PageModel pageModel = null;
				while (pageList.hasMoreElements()) {
					pageModel = (PageModel) pageList.nextElement();
					pageModel.dispose();
				}
			}
		}
	}

	public WhiteboardDocumentImpl(String name, int id,
			WhiteboardHost whiteboardhost) {
		active = false;
		this.name = null;
		documentId = 0;
		pagesByName = new Hashtable();
		pagesById = new Hashtable();
		pages = new Vector();
		activePage = null;
		host = null;
		setName(name);
		setId(id);
		host = whiteboardhost;
	}
}
