/*
 * Keeps the colour palette in static fields that other code reads directly, so applyTheme changes
 * every later read at once.
 */
package unnamed;

public final class Theme{
	public static int
	bgPrimary = 0x009900, bgSecondary = 0xffcc00,
	bgEdit = 0xffefb4, bgHighlight = 0xffcc00,
	textColor = 0x96da96, accentColor = 0x009900,
	selectColor = 0xC7F59D, shadowColor = 0x005000, iconColor = 0x009900;
	/**
	 * Computed once at class load; applyTheme never changes them.
	 */
	public static final int
	packedPrimary = TextUtil.expandColor(0xADA59D), packedBlack = TextUtil.expandColor(0x000000),
	packedLight = 0xD9D9D9, packedDark = 0xD9D9D9;
	/**
	 * Derived from bgPrimary at load. applyTheme recomputes it after each switch so it follows the
	 * new bgPrimary.
	 */
	public static int
	packedBgPrimary = TextUtil.expandColor(bgPrimary);
	public static Theme instance = new Theme();
	/**
	 * Per-instance values, unlike the static palette; backColor starts at -1.
	 */
	public int foreColor = 0, backColor = -1;
	public byte mode = 0;
	public static void applyTheme(int index){ // 0 selects the red palette, any other value the default green one
		if(index == 0){
			bgPrimary = 0x961A1D; 
			bgSecondary = 0xCFD2D8;
			bgEdit = 0xFFEFEF;
			bgHighlight = 0xFFCCCC;
			textColor = 0xDA9696;
			accentColor = 0x990000;
			selectColor = 0xDDA3A4;
			shadowColor = 0x561A1D;
			iconColor = 0x961A1D;
            packedBgPrimary = TextUtil.expandColor(bgPrimary);
		}
		else{
			// This branch restores the values the field declarations start with.
			bgPrimary = 0x009900; 
			bgSecondary = 0xffcc00;
			bgEdit = 0xffefb4;
			bgHighlight = 0xffcc00;
			textColor = 0x96da96;
			accentColor = 0x009900;
			selectColor = 0xc7f59d;
			shadowColor = 0x005000;
			iconColor = 0x009900;
            packedBgPrimary = TextUtil.expandColor(bgPrimary);
		}
	}

}
