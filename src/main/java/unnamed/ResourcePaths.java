/*
 * Image resource paths, listed in alphabetical order. Entries have no identity other than their
 * position in the array, so inserting, removing or reordering one changes the index of every entry
 * after it.
 */
package unnamed;

public final class ResourcePaths {
	public static final String[] PATHS = { "/arrow_1.png", "/bg_end.png",
			"/bg_over.png", "/bg_start.png", "/bg_top.png", "/cover/bg.png",
			"/cover/txt.png", "/cp.png", "/du_bo.png", "/equipe.png",
			"/face/0.png", "/face/1.png", "/face/2.png", "/face/3.png",
			"/face/4.png", "/face/5.png", "/face/6.png", "/face/bg1.png",
			"/face/bg2.png", "/g_0.png", "/g_1.png", "/g_2.png", "/g_3.png",
			"/g_4.png", "/g_5.png", "/icon.png", "/loading.png", "/lvnum.png",
			"/mbox.png", "/mobile.png", "/num_blue.png", "/num_red.png",
			"/pHp.png", "/pInfo_bg.png", "/pInfo_menu_txt.png", "/p_head.png",
			"/sign.png", "/skill.png", "/smTile.png", "/sp.png",
			"/st_indicate.png", "/st_key.png", "/st_key0.png", "/st_txt.png",
			"/ws_1.png", "/ws_2.png", "/zhu_jue_wu_qi_1.png",
			"/zhu_jue_wu_qi_2.png", "/zhu_jue_wu_qi_3.png" };
}
