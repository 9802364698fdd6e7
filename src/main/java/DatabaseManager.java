/**
 * Holds one lazily created instance of the settings store and of each of four named record caches
 * (content, menu, preview, icon), each cache opened with the size 1000000. A getter creates its
 * instance on the first call and returns the same one afterwards; closeAll closes whichever
 * instances exist and clears them, so a later getter call opens a new one.
 */
public final class DatabaseManager {

	// Record store db instances
	
	private static RecordStoreCache settings = null;
        private static RecordCache contentDb = null;
        private static RecordCache previewDb = null;
        private static RecordCache menuDb = null; 
        private static RecordCache iconDb = null;
	
        public final static RecordStoreCache getSettings() {
	        if (null == settings)
	        	settings = new RecordStoreCache();
	        return settings;
	}

        public final static RecordCache getContentDb() {
	        if (null == contentDb)
	        	contentDb = new RecordCache("contentdb", 1000000);
	        return contentDb;
	}
        public final static RecordCache getMenuDb() {
	        if (null == menuDb)
	        	menuDb = new RecordCache("menudb", 1000000);
	        return menuDb;
	}
        public final static RecordCache getPreviewDb() {
	        if (null == previewDb)
	        	previewDb = new RecordCache("previewdb", 1000000);
	        return previewDb;
	}
        public final static RecordCache getIconDb() {
	        if (null == iconDb)
	        	iconDb = new RecordCache("icondb", 1000000);
	        return iconDb;
	}

	/**
	 * Stores that were never opened are skipped, so a repeated call does nothing further.
	 */
	public final static void closeAll() {
		if (null != settings) {
		        settings.close();
		        settings = null;
		}
		if (contentDb != null) {
			contentDb.close();
			contentDb = null;
		}
		if (menuDb != null) {
			menuDb.close();
			menuDb = null;
		}
		if (previewDb != null) {
			previewDb.close();
			previewDb = null;
		}
		if (iconDb != null) {
			iconDb.close();
			iconDb = null;
		}
	}

}
