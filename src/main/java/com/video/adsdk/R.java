package com.video.adsdk;

public final class R 
{
	public static final class drawable 
	{
		public static final int closebox = 2130837504;
	}

	public static final class id 
	{
		public static final int backButton=2131230743;
		public static final int closeButton=2131230746;
		public static final int forwardButton=2131230744;
		public static final int progressBar=2131230745;
		public static final int webView=2131230747;
	}

	public static final class layout 
	{
		public static final int activity_browser=2130903040;
	}

	public static final class string 
	{
		public static final int browser_back=2130968576;
		public static final int browser_forward=2130968577;
	}
}
