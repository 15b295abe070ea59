/*
 * A SELECT question whose options come from one of two OptionsProvider strategies chosen once at
 * construction: a static label/value list from the proto, or, when an OptionsResource attribute is
 * present, columns of a reference table inside a ResourceStore resource. Callers read options by
 * zero-based index through getItemCount, getItemLabel and getItemValue, which turn null labels or
 * values into empty strings. The resource provider extracts the columns lazily on first access
 * under its lock, and clearInMemoryCache drops them so the next access extracts again.
 * getExtraAttributes always writes IsMultiselect and writes the four options attributes only when
 * non-empty.
 */
package group.cottrell.android.forms.data.questions;

import android.text.TextUtils;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.data.ReferenceColumn;
import group.cottrell.android.forms.data.ReferenceData;
import group.cottrell.android.forms.data.ReferenceTable;
import group.cottrell.android.forms.data.Resource;
import group.cottrell.android.forms.data.ResourceStore;
import group.cottrell.android.forms.data.answers.AnswerListener;
import group.cottrell.android.forms.data.answers.SelectAnswer;
import group.cottrell.android.forms.data.expressions.DataModelNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class SelectQuestion extends Question {

    // extra attributes
    public static final String MULTISELECT_ATTRIBUTE_NAME = "IsMultiselect";
    public static final String OPTIONS_RESOURCE_ATTRIBUTE_NAME = "OptionsResource";
    public static final String OPTIONS_TABLE_ATTRIBUTE_NAME = "OptionsTable";
    public static final String OPTIONS_IDENTIFIER_COLUMN_ATTRIBUTE_NAME = "OptionsIdentifierColumn";
    public static final String OPTIONS_TEXT_COLUMN_ATTRIBUTE_NAME = "OptionsTextColumn";

    private boolean isMultiselect;
    private String optionsResource;
    private String optionsTable;
    private String optionsIdentifierColumn;
    private String optionsTextColumn;
    private OptionsProvider optionsProvider;

    SelectQuestion( ProtoQuestion proto ) {
        super( proto );

        final String isMultiselectString = proto.getExtraAttribute( MULTISELECT_ATTRIBUTE_NAME );
        // Boolean.parseBoolean is true only for "true" in any case; a null, absent or "yes" value
        // gives false.
        isMultiselect = Boolean.parseBoolean( isMultiselectString );

        // Stored as read, without cleanString, so they may be null and keep any surrounding
        // spaces; the resource provider looks them up exactly as stored.
        optionsResource = proto.getExtraAttribute( OPTIONS_RESOURCE_ATTRIBUTE_NAME );
        optionsTable = proto.getExtraAttribute( OPTIONS_TABLE_ATTRIBUTE_NAME );
        optionsIdentifierColumn = proto.getExtraAttribute( OPTIONS_IDENTIFIER_COLUMN_ATTRIBUTE_NAME );
        optionsTextColumn = proto.getExtraAttribute( OPTIONS_TEXT_COLUMN_ATTRIBUTE_NAME );

        // TextUtils.isEmpty is true for null or "", choosing the static list from the proto; any
        // other OptionsResource value chooses lazy extraction from the resource.
        optionsProvider = TextUtils.isEmpty( optionsResource ) ? new StaticOptionsProvider( proto ) : new ResourceOptionsProvider();
    }

    /**
     * @return the number of options in this Select
     */
    public int getItemCount() { return optionsProvider.getItemCount(); }

    /**
     * @param index index of an option for this Select
     * @return the label for the option specified by index
     */
    public String getItemLabel( final int index ) {

        // A provider may return null, e.g. a reference column without a value in that row; callers
        // always get a string.
        String result = optionsProvider.getItemLabel( index );
        if ( result == null ) { result = ""; }
        return result;
    }

    /**
     * @param index index of an option for this Select
     * @return the value for the option specified by index
     */
    public String getItemValue( int index ) {

        String result = optionsProvider.getItemValue( index );
        if ( result == null ) { result = ""; }
        return result;
    }

    public boolean isMultiselect() { return isMultiselect; }

    @Override
    public Iterator<QuestionItem> getStaticItems() { return optionsProvider.getStaticItems(); }

    @Override
    public Type getType() { return Type.SELECT; }

    @Override
    public HashMap<String,String> getExtraAttributes() {

        // Starts from a non-null map, so unlike the base class this override never returns null.
        final HashMap<String,String> result = getNonNullExtraAttributes();

        // Written even when false, e.g. IsMultiselect=false, so every Select round-trips the flag.
        result.put( MULTISELECT_ATTRIBUTE_NAME, Boolean.toString( isMultiselect ) );

        if ( !TextUtils.isEmpty( optionsResource ) ) { result.put( OPTIONS_RESOURCE_ATTRIBUTE_NAME, optionsResource ); }
        if ( !TextUtils.isEmpty( optionsTable ) ) { result.put( OPTIONS_TABLE_ATTRIBUTE_NAME, optionsTable ); }
        if ( !TextUtils.isEmpty( optionsIdentifierColumn ) ) { result.put( OPTIONS_IDENTIFIER_COLUMN_ATTRIBUTE_NAME, optionsIdentifierColumn ); }
        if ( !TextUtils.isEmpty( optionsTextColumn ) ) { result.put( OPTIONS_TEXT_COLUMN_ATTRIBUTE_NAME, optionsTextColumn ); }

        return result;
    }

    @Override
    public void clearInMemoryCache() { optionsProvider.clearInMemoryCache(); }

    @Override
    public SelectAnswer createAnswer(
            DataModelNode               dataModelParent,
            AnswerListener     answerListener ) {

        return new SelectAnswer( this, dataModelParent, answerListener );
    }

    /**
     * abstract interface to static and resource options
     */
    interface OptionsProvider {
        int getItemCount();
        String getItemLabel( int index );
        String getItemValue( int index );
        Iterator<QuestionItem> getStaticItems();
        void clearInMemoryCache();
    }

    /**
     * provides options from static list in form
     */
    class StaticOptionsProvider implements OptionsProvider {
        private Vector<QuestionItem> items;

        StaticOptionsProvider( ProtoQuestion proto ) {
            items = proto.getItems();
        }

        @Override
        public int getItemCount() { return items.size(); }

        @Override
        public String getItemLabel( int index ) { return items.elementAt( index ).getLabel(); }

        @Override
        public String getItemValue( int index ) { return items.elementAt( index ).getValue(); }

        @Override
        public Iterator<QuestionItem> getStaticItems() { return items.iterator(); }

        /**
         * The proto list is the only source, so there is nothing to drop.
         */
        @Override
        public void clearInMemoryCache() {}
    }

    /**
     * provides options extracted dynamically from a resource
     */
    class ResourceOptionsProvider implements OptionsProvider {

        // option data
        private ReferenceColumn labels;
        /**
         * labels holds the text column and values the identifier column; both, with itemCount, are
         * valid only while resourceExtractionSuccessful is true.
         */
        private ReferenceColumn values;
        int itemCount;
        boolean resourceExtractionSuccessful;

        @Override
        public synchronized int getItemCount() { return optionsAvailable() ? itemCount : 0; }

        /**
         * Returns "" when the resource cannot be extracted, instead of throwing.
         */
        @Override
        public synchronized String getItemLabel( int index ) {
            // NB the index argument is ZERO based, but the ReferenceColumn rows are referenced starting from ONE
            return optionsAvailable() ? labels.getRowValue( index + 1 ) : "";
        }

        @Override
        public synchronized String getItemValue( int index ) {
            // NB the index argument is ZERO based, but the ReferenceColumn rows are referenced starting from ONE
            return optionsAvailable() ? values.getRowValue( index + 1 ) : "";
        }

        /**
         * Resource options have no fixed list; null tells callers of getStaticItems there are no
         * static options.
         */
        @Override
        public Iterator<QuestionItem> getStaticItems() { return null; }

        @Override
        public synchronized void clearInMemoryCache() {
            // Resets every field, so the next count, label or value call runs extractResource
            // again against the store.
            resourceExtractionSuccessful = false;
            itemCount = 0;
            values = null;
            labels = null;
        }

        /**
         * Callers hold the lock, so the check and the later column reads see one state;
         * extractResource rechecks the flag under the same lock so first calls extract only once.
         */
        private boolean optionsAvailable() {
            // A failed extraction leaves the flag false, so each later access retries the lookup
            // and logs again until it succeeds.
            if ( !resourceExtractionSuccessful ) { extractResource(); }
            return resourceExtractionSuccessful;
        }

        private synchronized void extractResource() {
            if ( !resourceExtractionSuccessful ) {
                // Each lookup step below must find its object; the first missing one logs its own
                // message and leaves the provider empty.
                final Resource resource = ResourceStore.getInstance().getResource( optionsResource );
                if ( resource == null ) {
                    resourceExtractionFailed( "options resource not found" );
                } else {
                    final ReferenceData referenceData = resource.getReferenceData();
                    if ( referenceData == null ) {
                        resourceExtractionFailed( "options resource has no reference data" );
                    } else {
                        final ReferenceTable table = referenceData.getTable( optionsTable );
                        if ( table == null ) {
                            resourceExtractionFailed( "options table not found in resource" );
                        } else {
                            final ReferenceColumn idColumn = table.getColumn( optionsIdentifierColumn );
                            if ( idColumn == null ) {
                                resourceExtractionFailed( "identifier column not found in options table" );
                            } else {
                                final ReferenceColumn labelColumn = table.getColumn( optionsTextColumn );
                                if ( labelColumn == null ) {
                                    resourceExtractionFailed( "text column not found in options table" );
                                } else {
                                    // The shorter column bounds the options, e.g. 10 identifier
                                    // rows and 8 text rows give 8 options, rows 1 to 8.
                                    final int maxRow = Math.min( idColumn.getMaxRowIndex(), labelColumn.getMaxRowIndex() );
                                    // Zero or a negative row index from either column counts as no
                                    // options.
                                    if ( maxRow <= 0 ) {
                                        resourceExtractionFailed( "an options column is blank" );
                                    } else {

                                        // NB all checks succeeded, extraction successful
                                        labels = labelColumn;
                                        values = idColumn;
                                        itemCount = maxRow;
                                        // Set last, after the columns and count, so a true flag
                                        // always comes with them filled in.
                                        resourceExtractionSuccessful = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Called from extractResource with the lock held; the logged message names the question's
         * path and all four options settings so the failing setting can be located.
         */
        private void resourceExtractionFailed( String errorMessage ) {
            resourceExtractionSuccessful = false;
            FormsLog.logErrorLocally( getClass().getName(), "extractResource", "Select Question at path "+
                    getPath()+" failed to extract options from resource "+optionsResource+", table "+
                    optionsTable+", identifier column "+optionsIdentifierColumn+", text column "+
                    optionsTextColumn+" : "+errorMessage );
        }
    }
}
