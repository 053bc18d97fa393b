package com.eldelin.fuugo.coremobile;

/**
 * The catalog page (page type 3) in TV mode: genres and result grid as in
 * {@link CatalogHomeActivity}, moved through with the D-pad.
 */
public class TvCatalogPageActivity extends CatalogHomeActivity {
}
