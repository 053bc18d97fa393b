/*
 * Provides the shared base for grid-style section views. After inflation it finds the inner
 * TableLayout, gives its children a fade-in layout animation and can show the section title; it
 * also holds the column count that PageLayout sets from the cell style. Subclasses fill the table.
 * When fixedColumnWidths is on, each measure pass first rewrites every cell's width so all columns
 * share the available width evenly, then lets LinearLayout measure with those widths.
 */
package com.eldelin.fuugo.coremobile.ui.sections;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.eldelin.fuugo.coremobile.R;
import com.eldelin.fuugo.model.items.Item.MetadataKey;
import com.eldelin.fuugo.model.sections.Section;

/**
 * @brief superclass for all section table widgets
 * 
 * @see MediaItemSectionTable
 * @see AdSectionTable
 */
public abstract class SectionTable extends LinearLayout 
implements SectionView {

    /**
     * Filled in onFinishInflate from the child with id tableLayout, so it is null until inflation
     * finishes, and any layout used with this class must contain that id.
     */
    protected TableLayout table = null;
    
    /**
     * Created without a looper argument, so it posts to the thread that constructs the view,
     * normally the UI thread.
     */
    protected Handler handler = new Handler();     

    /**
     * Stays 0 until setNroOfColumns is called; PageLayout sets it from the cell style's column
     * count before the table is added to the page.
     */
    protected int nroOfColumns = 0; 

    /**
     * Package-private switch for the equal-width pass in onMeasure; it is false by default, so
     * measuring is plain LinearLayout unless code in this package turns it on.
     */
    boolean fixedColumnWidths = false;
    
    boolean supportsDecorations = false;
    
    public SectionTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        TypedArray typedArray = context.obtainStyledAttributes(attrs, 
                R.styleable.SectionLayout);

        // Read from the supportsDecorations attribute of the SectionLayout styleable; it defaults
        // to false when the attribute is absent.
        this.supportsDecorations = typedArray.getBoolean(
                R.styleable.SectionLayout_supportsDecorations, false);
        

        // The TypedArray is recycled once the value is read, as the platform requires, and must
        // not be used after this.
        typedArray.recycle();
    }
    
    /**
     * @param nroOfColumns the nroOfColumns to set
     */
    public void setNroOfColumns(int nroOfColumns) {
        this.nroOfColumns = nroOfColumns;
    }
    
    /**
     * @return the number of columns in this table layout
     */
    public int getNroOfColumns(){
        return this.nroOfColumns;
    }
    
    
    @Override
    protected void onFinishInflate() {
        // calling the super method is mandatory!
        super.onFinishInflate();

        this.table = (TableLayout)this.findViewById(R.id.tableLayout);
        
        // load animation and add to grid view
        LayoutAnimationController controller = new LayoutAnimationController(
                AnimationUtils.loadAnimation(this.getContext(), R.anim.fade_in));
        
        // The table's children fade in with the fade_in animation when the table lays them out.
        this.table.setLayoutAnimation(controller);
    }
    
    protected void setTitleAndDescription(Section section) {
        TextView title = (TextView) this.findViewById(
                R.id.textView);
        // The layout must contain a view with id textView, or findViewById returns null and this
        // line throws.
        title.setText(section.getMetadata(MetadataKey.TITLE));
    }

    public final void hideTitle() {
        TextView title = (TextView) this.findViewById(
                R.id.textView);
        // GONE rather than INVISIBLE, so the title takes no space in the section.
        title.setVisibility(View.GONE);
    }

    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            
            // for fitting the cells to big displays, apply column dims,
            // forcing even cell dims
            setMeasuredDimension(widthSize, heightSize);
            
            if(this.fixedColumnWidths){
                
                int spacer = getContext().getResources().getDimensionPixelSize(
                        R.dimen.spacer_media_item_horizontal);

                
                // Width left for cells is the total width minus the horizontal padding, minus one
                // spacer between each pair of columns. For example, a width of 1000 with padding
                // 20 on each side, a spacer of 10 and 3 columns gives 1000 - 40 - 20 = 940.
                int bodyWidth = widthSize - getPaddingLeft() - getPaddingRight()
                    - (spacer * (this.nroOfColumns - 1));            
                
                int nc = getChildCount();
                // Walks a fixed nesting of column LinearLayout, FrameLayout, TableLayout and
                // TableRow; a view of any other type at a level is skipped, so cells nested any
                // other way keep their width.
                for(int i = 0; i < nc; i++){
                    View child = getChildAt(i);
                    if(child instanceof LinearLayout){
                        LinearLayout columnLayout = (LinearLayout)child;
                        int ncc = columnLayout.getChildCount();
                        for(int j = 0; j < ncc; j++){
                            View columnChild = columnLayout.getChildAt(j);
                            if(columnChild instanceof FrameLayout){
                                FrameLayout frame = (FrameLayout)columnChild;
                                int nf = frame.getChildCount();
                                for(int k = 0; k < nf; k++){
                                    View frameChild = frame.getChildAt(k);
                                    if(frameChild instanceof TableLayout){
                                        int nr = ((TableLayout) frameChild).
                                        getChildCount();
                                        for(int l = 0; l < nr; l++){
                                            View canvasChild = 
                                                ((TableLayout) frameChild).getChildAt(l);
                                            if(canvasChild instanceof TableRow){
                                                TableRow rowLayout =
                                                    (TableRow)canvasChild;
                                                int ncr = rowLayout.getChildCount();
                                                for(int m = 0; m < ncr; m++){
                                                    View cellView = rowLayout.getChildAt(m);
                                                    // Integer division drops the remainder, so 940 over
                                                    // 3 columns gives each cell 313 pixels and leaves
                                                    // one pixel unused. This path relies on nroOfColumns
                                                    // having been set to a positive count.
                                                    cellView.getLayoutParams().width = 
                                                        bodyWidth / this.nroOfColumns;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            
                        }
                    }
                }
            }
            
            // Runs after the widths are written, so this measure pass already uses the new cell
            // widths.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
}
