package com.welronix.ui.control;

import com.welronix.system.layout.Layout;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.Font;
import com.welronix.ui.Image;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Dictionary;
import com.welronix.util.Insets;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;

/**
 * A basic button implementation.  The background image, color, icon and
 * title appearance of the button change based on the state of the button.
 *
 * <p><strong>Dictionary keys</strong></p>
 * <table class="reftable">
 * <tr><td>behavior</td><td><code>PushButton</code> (default), <code>Switch</code> or <code>Radio</code>.</td></tr>
 * <tr><td>states</td><td>A dictionary of per-state values: background, backgroundInsets, color, font, fontColor,
 * contentInsets, textAlignment, icon, iconAlignment, iconPadding and expandableInsets.</td></tr>
 * <tr><td>title</td><td>The title shown in the button's label.</td></tr>
 * <tr><td>touchAreaPadding</td><td>Insets passed to the touch area padding.</td></tr>
 * <tr><td>backgroundDrawMode</td><td>
 * How to draw the background image.
 * With the default, <code>CROP</code>, the background image is drawn at its own size.
 * Any other draw mode scales the background image to the button's size.</td></tr>
 * <tr><td>clickSound</td><td>The name of a sound effect that will be played when the button is clicked.</td></tr>
 * </table>
 *
 * <p>If an icon is set for the current state, it is shown and the title is hidden;
 * otherwise the title is shown.</p>
 *
 * <p>The background and content can be specified independently for every state.
 * A state that does not override a particular aspect inherits that aspect from its super state.</p>
 */
public class Button extends AbstractButton<Button>
{
    /**
     * The delegate type for Button.
     */
    public interface Listener extends AbstractButton.Listener<Button>
    {
    }

    /**
     * Stores state specific parameters.
     */
    protected static class StateInfo implements PLSavable
    {
        /**
         * The background image drawn for a {@link Button}.
         * If null, then this state is handled by a higher state.
         */
        public Image background;
        /**
         * The background image insets, used to modify the position and/or size of the background image before it is drawn.
         */
        public Insets backgroundInsets;
        /**
         * The color applied to the button.
         */
        public RGBAColor color;
        /**
         * The font for the title label.
         */
        public Font font;
        /**
         * The color of the title label.
         * If null in every applicable state, white is used.
         */
        public RGBAColor fontColor;
        /**
         * Defines the border around the button where
         * content is inset from the background. Typically
         * all values in this are positive, but they can be negative.
         */
        public Insets contentInsets;
        /**
         * The alignment of the text in the title label.
         */
        public AnchorAlignment textAlignment;

        /**
         * The image to display.
         */
        public Image icon;
        /**
         * The alignment of the {@link #icon}.
         * Defaults to MIDDLE_CENTER.
         */
        public AnchorAlignment iconAlignment;
        /**
         * The icon padding for this state.
         */
        public int iconPadding;

        /**
         * The edge insets applied to the background image view.
         */
        public Insets expandableInsets;

        public StateInfo()
        {
        }

        public StateInfo( Dictionary d )
        {
            background = d.getImage( "background" );

            backgroundInsets = d.getInsets( "backgroundInsets" );

            color = d.getColor( "color" );

            font = d.getFont( "font" );

            fontColor = d.getColor( "fontColor" );

            contentInsets = d.getInsets( "contentInsets" );

            textAlignment = d.getAlignment( "textAlignment", null );

            icon = d.getImage( "icon" );

            iconAlignment = d.getAlignment( "iconAlignment", null );

            iconPadding = d.getInt( "iconPadding" );
            
            expandableInsets = d.getInsets( "expandableInsets" );
        }

        protected StateInfo( PLStateLoader loader )
        {
            // The loader is read as a Dictionary with the same keys saveState writes.
            this( (Dictionary)loader );
        }

        /**
         * Loading happens entirely in the PLStateLoader constructor.
         */
        public void initWithStateLoader( PLStateLoader loader ) throws StateSaverException
        {
        }

        public void saveState( PLStateSaver saver ) throws StateSaverException
        {
            saver.putImage( "background", background );
            saver.putInsets( "backgroundInsets", backgroundInsets );
            saver.putColor( "color", color );
            saver.putFont( "font", font );
            saver.putColor( "fontColor", fontColor );
            saver.putInsets( "contentInsets", contentInsets );
            saver.putAlignment( "textAlignment", textAlignment );
            saver.putImage( "icon", icon );
            saver.putAlignment( "iconAlignment", iconAlignment );
            saver.putInt( "iconPadding", iconPadding );
            saver.putInsets( "expandableInsets", expandableInsets );
        }

        /**
         * Insets and colors get new instances, so changing them on the copy leaves the original
         * alone. Images, fonts and alignments are shared.
         */
        public StateInfo copy()
        {
            StateInfo result = new StateInfo();

            result.background = background;
            if( backgroundInsets != null ) {
                result.backgroundInsets = new Insets( backgroundInsets );
            }
            if( color != null ) {
                result.color = new RGBAColor( color );
            }
            result.font = font;
            if( fontColor != null ) {
                result.fontColor = new RGBAColor( fontColor );
            }
            if( contentInsets != null ) {
                result.contentInsets = new Insets( contentInsets );
            }
            result.textAlignment = textAlignment;
            result.icon = icon;
            result.iconAlignment = iconAlignment;
            result.iconPadding = iconPadding;
            if( expandableInsets != null ) {
                result.expandableInsets = new Insets( expandableInsets );
            }

            return result;
        }
    }

    /**
     *  Used to store the per-state appearance of this button.
     */
    protected StateInfo states[] = new StateInfo[ STATE_COUNT ];

    protected ImageView buttonImage;
    protected Label titleLabel;
    protected ImageView icon;

    /**
     * Nesting counter, not a flag. The copy constructor increments it and then calls setupNode,
     * which increments it again. configureForCurrentState does nothing while it is above zero, so
     * a batch of setters causes no layout passes until the outermost caller decrements it and
     * configures once.
     */
    private int ignoreConfiguration;

    /**
     * Are we drawing the background image at it's given size
     * (which might be larger), or are we allowing it to be
     * dynamically scaled.
     * Defaults to false.
     */
    private boolean scaleBackgroundImage;

    /**
     * Creates a new button in a default state.
     * <p>
     * The recommended method for constructing a button is with a dictionary
     * providing the necessary properties.
     * See {@link Button#Button(Dictionary)}.
     */
    public Button()
    {
        setupNode( null );
    }

    /**
     * Creates a new instance of a Button from a PLStateLoader.
     */
    protected Button( final PLStateLoader loader )
    {
        // Subviews are not created here. initWithStateLoader builds them through setupNode.
        super( loader );
    }

    /**
     * Creates a new button as a copy of another button.
     *
     * @param template The other button from which properties should be copied.
     */
    protected Button( Button template )
    {
        super( template );
        // Held above zero so that setupNode's own configureForCurrentState is skipped. The button
        // is configured once, at the end, after all template values are copied.
        ignoreConfiguration++;
        setupNode( null );
        if( template != null ) {
            scaleBackgroundImage = template.scaleBackgroundImage;
            for( int i = 0; i < STATE_COUNT; i++ ) {
                StateInfo si = template.states[ i ];
                if( si != null ) {
                    states[ i ] = si.copy();
                }
            }
            // Copies the view's actual draw mode, including the STRETCH used in place of CROP.
            buttonImage.setDrawMode( template.buttonImage.getDrawMode() );
            setExclusiveTouch( template.isExclusiveTouch() );
            CharSequence title = template.getTitle();
            setTitle( title );
            // Set after the title, so the copy ends at the template's size.
            setSize( template.getSize() );
        }
        ignoreConfiguration--;
        // The single layout pass for the copy, run after the counter is back to its starting
        // value.
        configureForCurrentState();
    }

    /**
     * Creates a new button according to a given dictionary.
     *
     * @param dict  The given {@link Dictionary}.
     *              The dictionary can have the properties as described in {@link Button this class's documentation}.
     */
    public Button( Dictionary dict )
    {
        // The states dictionary is handled before setupNode, whose final configureForCurrentState
        // and sizeToFit read the per-state values.
        setExclusiveTouch( true );
        setupState( dict.getDictionary( "states" ) );
        setupNode( dict );
    }

    private static String realStyle( String style )
    {
        // Null or empty style falls back to "ui.Button".
        if( (style == null) || (style.length() == 0) ) {
            return "ui.Button";
        }
        return style;
    }

    /**
     * Creates a new instance of a Button according to the style information.
     *
     * @param style  The name of the style to use for generating the button.
     * If null or empty, the style "ui.Button" is used.
     */
    public Button( String style )
    {
        this( Layout.getDefaultProperties().getMergedChildDictionary( realStyle( style ), null ) );
    }

    public void initWithStateLoader( PLStateLoader loader ) throws StateSaverException
    {
        super.initWithStateLoader( loader );
        // Restores the per-state table before setupNode configures and sizes from it.
        states = loader.getSavedList( "states" ).toArray( states );
        setupNode( loader );
    }

    public void saveState( PLStateSaver saver ) throws StateSaverException
    {
        super.saveState( saver );
        saver.putArray( "states", states );

        ImageView.DrawMode drawMode = buttonImage.getDrawMode();
        // When the background is not scaled, the view's draw mode is the STRETCH that setupNode
        // put in place of CROP. Writing CROP here lets a reload take the same path through
        // setupNode again.
        if( !scaleBackgroundImage ) {
            drawMode = ImageView.DrawMode.CROP;
        }
        saver.putDrawMode( "backgroundDrawMode", drawMode );

        // The label exists only while the title is non-empty, so an empty title is not saved.
        if( titleLabel != null ) {
            saver.putString( "title", titleLabel.getText().toString() );
        }
    }

    /**
     * Duplicates this button.
     *
     * @return  A new instance of this button type.
     */
    public Button copy()
    {
        return new Button( this );
    }

    /**
     * With null attributes, only the background view is added, then the button is configured and
     * sized to fit.
     */
    private void setupNode( Dictionary attributes )
    {
        ignoreConfiguration++;

        addSubview( buttonImage = new ImageView() );

        if( attributes != null ) {
            // A missing clickSound clears any sound already set.
            String sound = attributes.getString( "clickSound" );
            if( sound != null ) {
                setClickSound( SoundEffect.getSoundEffectNamed( sound ) );
            }
            else {
                setClickSound( null );
            }

            try {
                ImageView.DrawMode mode = attributes.getDrawMode( "backgroundDrawMode", ImageView.DrawMode.CROP );
                scaleBackgroundImage = ( mode != ImageView.DrawMode.CROP );
                // With CROP the image view is switched to STRETCH while scaleBackgroundImage stays
                // false. configureForCurrentState then sizes the view's rect to the background
                // image's own size, so stretching into that rect draws the image at its own size.
                // saveState turns this back into CROP.
                if( mode == ImageView.DrawMode.CROP ) {
                    mode = ImageView.DrawMode.STRETCH;
                }
                buttonImage.setDrawMode( mode );
            }
            catch( Exception ex ) {
                buttonImage.setDrawMode( ImageView.DrawMode.CROP );
                scaleBackgroundImage = false;
            }

            Insets touchAreaPadding = attributes.getInsets( "touchAreaPadding" );
            // Without touchAreaPadding the existing padding is left as it is.
            if( touchAreaPadding != null ) {
                setTouchAreaPadding( touchAreaPadding );
            }

            // A missing title removes the title label.
            setTitle( attributes.getString( "title" ) );

            // Matching is exact. Any value other than "Switch" or "Radio" gives a push button.
            String behavior = attributes.getString( "behavior", "PushButton" );
            if( behavior.equals( "Switch" ) ) {
                setBehavior( Behavior.SWITCH );
            }
            else if( behavior.equals( "Radio" ) ) {
                setBehavior( Behavior.RADIO );
            }
            else {
                setBehavior( Behavior.PUSH_BUTTON );
            }
        }
        ignoreConfiguration--;

        configureForCurrentState();
        sizeToFit();
    }

    @Override
    public void setTitle( CharSequence title )
    {
        super.setTitle( title );
        // A null or empty title removes the label. A non-empty title creates it on demand, and the
        // new label is configured at once.
        boolean hasTitle = ( title != null && title.length() > 0 );

        if( titleLabel == null ) {
            if( hasTitle ) {
                titleLabel = new Label();
                titleLabel.setText( title );
                titleLabel.setAlignment( getTextAlignmentForState( getState() ) );
                addSubview( titleLabel );
                configureForCurrentState();
            }
        }
        else {
            // Only the text changes here, and no layout pass runs for an existing label.
            if( hasTitle ) {
                titleLabel.setText( title );
            }
            else {
                titleLabel.removeFromParent();
                titleLabel = null;
            }
        }
    }

    /**
     * Unlike the getters, this creates and stores an empty StateInfo when none exists. It is used
     * only by setters, so reading a value never adds entries to states.
     */
    private StateInfo getStateInfo( int state )
    {
        state = normalizeState( state );
        StateInfo result = states[ state ];

        if( result == null ) {
            result = createStateInfo( null );
            states[ state ] = result;
        }

        return result;
    }

    public Image getBackgroundForState( int state )
    {
        // The lookup walks from the state to its super states and stops at state 0. A null result
        // means no state in the chain sets a background. The other getters follow the same
        // pattern.
        StateInfo stateInfo = states[ normalizeState( state ) ];

        if( ( stateInfo != null ) && ( stateInfo.background != null ) ) {
            return stateInfo.background;
        }

        if( state != STATE_NORMAL ) {
            return getBackgroundForState( getSuperState( state ) );
        }

        return null;
    }

    public void setBackgroundForState( int state, Image image )
    {
        int currentState = getState();
        Image originalImage = getBackgroundForState( currentState );
        // Background, icon, font and alignments are compared by identity, not equals. Setting a
        // new but equal instance still reconfigures.
        getStateInfo( state ).background = image;

        if( getBackgroundForState( currentState ) != originalImage ) {
            configureForCurrentState();
        }
    }

    public Insets getBackgroundInsetsForState( int state )
    {
        StateInfo stateInfo = states[ normalizeState( state ) ];

        if( ( stateInfo != null ) && ( stateInfo.backgroundInsets != null ) ) {
            return stateInfo.backgroundInsets;
        }

        if( state != STATE_NORMAL ) {
            return getBackgroundInsetsForState( getSuperState( state ) );
        }

        return null;
    }

    public void setBackgroundInsetsForState( int state, Insets insets )
    {
        int currentState = getState();
        Insets originalInsets = getBackgroundInsetsForState( currentState );
        getStateInfo( state ).backgroundInsets = insets;
        Insets newInsets = getBackgroundInsetsForState( currentState );

        // Reconfigure only when the effective value for the current state really changed. A new
        // null after a non-null value counts as a change, and an equal but distinct Insets does
        // not.
        if( newInsets != originalInsets &&
            ( newInsets == null || !newInsets.equals( originalInsets ) ) ) {
            configureForCurrentState();
        }
    }

    public RGBAColor getColorForState( int state )
    {
        StateInfo stateInfo = states[ normalizeState( state ) ];

        if( ( stateInfo != null ) && ( stateInfo.color != null ) ) {
            return stateInfo.color;
        }

        if( state != STATE_NORMAL ) {
            return getColorForState( getSuperState( state ) );
        }

        return null;
    }

    public void setColorForState( int state, RGBAColor color )
    {
        int currentState = getState();
        RGBAColor originalColor = getColorForState( currentState );
        getStateInfo( state ).color = color;
        RGBAColor newColor = getColorForState( currentState );

        if( newColor != originalColor && ( newColor == null || !newColor.equals( originalColor ) ) ) {
            configureForCurrentState();
        }
    }

    public Font getFontForState( int state )
    {
        StateInfo stateInfo = states[ normalizeState( state ) ];

        if( ( stateInfo != null ) && ( stateInfo.font != null ) ) {
            return stateInfo.font;
        }

        if( state != STATE_NORMAL ) {
            return getFontForState( getSuperState( state ) );
        }

        return null;
    }

    /**
     * Sets a new font for the given state.
     */
    public void setFontForState( int state, Font font )
    {
        int currentState = getState();
        Font originalFont = getFontForState( currentState );
        getStateInfo( state ).font = font;
        Font newFont = getFontForState( currentState );
        if( newFont != originalFont ) {
            configureForCurrentState();
        }
    }

    /**
     * Gets the color of the title text for the given state.
     * @param state The given UI state to get the font color properties of.
     * @return The {@link RGBAColor} for use with this button's title.
     */
    public RGBAColor getFontColorForState( int state )
    {
        StateInfo stateInfo = states[ normalizeState( state ) ];

        if( ( stateInfo != null ) && ( stateInfo.fontColor != null ) ) {
            return stateInfo.fontColor;
        }

        if( state != STATE_NORMAL ) {
            return getFontColorForState( getSuperState( state ) );
        }

        return null;
    }

    /**
     * Sets the color of the title text for the given state.
     * @param state The UI state configure the font color properties of.
     * @param color The color for use with this button's title.
     */
    public void setFontColorForState( int state, RGBAColor color )
    {
        int currentState = getState();
        RGBAColor originalColor = getFontColorForState( currentState );
        getStateInfo( state ).fontColor = color;
        RGBAColor newColor = getFontColorForState( currentState );

        if( newColor != originalColor && ( newColor == null || !newColor.equals( originalColor ) ) ) {
            configureForCurrentState();
        }
    }

    public Insets getContentInsetsForState( int state )
    {
        StateInfo stateInfo = states[ normalizeState( state ) ];
        if( (stateInfo != null) && (stateInfo.contentInsets != null) ) {
            return stateInfo.contentInsets;
        }

        if( state != STATE_NORMAL ) {
            return getContentInsetsForState( getSuperState( state ) );
        }

        return null;
    }

    /**
     * Sets the content insets for this button in the given state.  This is used to determine the size of the area that can display content.
     */
    public void setContentInsetsForState( int state, Insets insets )
    {
        int currentState = getState();
        Insets originalInsets = getContentInsetsForState( currentState );
        getStateInfo( state ).contentInsets = insets;
        Insets newInsets = getContentInsetsForState( currentState );
        if( newInsets != originalInsets && ( newInsets == null || !newInsets.equals( originalInsets ) ) ) {
            configureForCurrentState();
        }
    }

    /**
     * Retrieves the alignment to be applied to the title on this button at the given state.
     * @param state The button state
     * @return The {@link AnchorAlignment}
     */
    public AnchorAlignment getTextAlignmentForState( int state )
    {
        StateInfo stateInfo = states[ normalizeState( state ) ];

        if( ( stateInfo != null ) && ( stateInfo.textAlignment != null ) ) {
            return stateInfo.textAlignment;
        }

        if( state != STATE_NORMAL ) {
            return getTextAlignmentForState( getSuperState( state ) );
        }

        // Unlike the other getters, alignment never resolves to null. MIDDLE_CENTER is used when
        // no state in the chain sets one.
        return AnchorAlignment.MIDDLE_CENTER;
    }

    /**
     * Sets the alignment of the text for this button for the given state.  This can be used to shift the text if it is not perfectly placed on a button.
     */
    public void setTitleAlignmentForState( int state, AnchorAlignment textAlignment )
    {
        int currentState = getState();
        AnchorAlignment originalAlignment = getTextAlignmentForState( currentState );
        getStateInfo( state ).textAlignment = textAlignment;

        if( getTextAlignmentForState( currentState ) != originalAlignment ) {
            configureForCurrentState();
        }
    }

    public Image getIconForState( int state )
    {
        StateInfo stateInfo = states[ normalizeState( state ) ];

        if( ( stateInfo != null ) && ( stateInfo.icon != null ) ) {
            return stateInfo.icon;
        }

        if( state != STATE_NORMAL ) {
            return getIconForState( getSuperState( state ) );
        }

        return null;
    }

    /**
     * Sets the image for the visual representation of the button.
     */
    public void setIconForState( int state, Image icon )
    {
        int currentState = getState();
        Image originalIcon = getIconForState( currentState );
        getStateInfo( state ).icon = icon;

        if( getIconForState( currentState ) != originalIcon ) {
            configureForCurrentState();
        }
    }

    public AnchorAlignment getIconAlignmentForState( int state )
    {
        StateInfo stateInfo = states[ normalizeState( state ) ];

        if( ( stateInfo != null ) && ( stateInfo.iconAlignment != null ) ) {
            return stateInfo.iconAlignment;
        }

        if( state != STATE_NORMAL ) {
            return getIconAlignmentForState( getSuperState( state ) );
        }

        return AnchorAlignment.MIDDLE_CENTER;
    }

    /**
     * Sets the alignment of the icon for this button for the given state.  This can be used to shift the icon if it is not perfectly placed on a button.
     */
    public void setIconAlignmentForState( int state, AnchorAlignment alignment )
    {
        int currentState = getState();
        AnchorAlignment originalAlignment = getIconAlignmentForState( currentState );
        getStateInfo( state ).iconAlignment = alignment;

        if( getIconAlignmentForState( currentState ) != originalAlignment ) {
            configureForCurrentState();
        }
    }

    public int getIconPaddingForState( int state )
    {
        StateInfo stateInfo = states[ normalizeState( state ) ];

        // iconPadding is a primitive, so any StateInfo present for the state answers with its own
        // value, even 0. It is inherited from the super state only when no StateInfo exists for
        // the state at all. Any setter on a state creates its StateInfo through getStateInfo,
        // which also stops padding inheritance for that state.
        if( ( stateInfo != null ) ) {
            return stateInfo.iconPadding;
        }

        if( state != STATE_NORMAL ) {
            return getIconPaddingForState( getSuperState( state ) );
        }

        return 0;
    }

    /**
     * Sets the icon padding for the given state.
     *
     * @param state
     * @param padding
     */
    public void setIconPaddingForState( int state, int padding )
    {
        int currentState = getState();
        int originalPadding = getIconPaddingForState( currentState );
        getStateInfo( state ).iconPadding = padding;

        if( getIconPaddingForState( currentState ) != originalPadding ) {
            configureForCurrentState();
        }
    }

    /**
     * @return The edge insets applied to the background image view
     *         when this button is at the given state.
     */
    public Insets getExpandableInsetsForState( int state )
    {
        StateInfo stateInfo = states[ normalizeState( state ) ];
        if( ( stateInfo != null ) && ( stateInfo.expandableInsets != null ) ) {
            return stateInfo.expandableInsets;
        }

        if( state != STATE_NORMAL ) {
            return getExpandableInsetsForState( getSuperState( state ) );
        }

        return null;
    }

    /**
     * Sets the {@link Insets} used as edge insets of the background image view for a given state.
     *
     * @param state The given state to assign the insets to.
     * @param insets The {@link Insets} for the background image view.
     */
    public void setExpandableInsetsForState( int state, Insets insets )
    {
        int currentState = getState();
        Insets originalInsets = getExpandableInsetsForState( currentState );
        getStateInfo( state ).expandableInsets = insets;
        Insets newInsets = getExpandableInsetsForState( currentState );
        if( newInsets != originalInsets && ( newInsets == null || !newInsets.equals( originalInsets ) ) ) {
            configureForCurrentState();
        }
    }

    /**
     * Takes effect at the next layout pass. Neither configureForCurrentState nor sizeToFit runs
     * here.
     */
    public void setScaleBackground( boolean scale, ImageView.DrawMode drawMode )
    {
        scaleBackgroundImage = scale;
        buttonImage.setDrawMode( drawMode );
    }

    protected StateInfo createStateInfo( Dictionary attributes )
    {
        return ( attributes != null ) ? new StateInfo( attributes ) : new StateInfo();
    }

    protected void loadStateDictionary( Dictionary attributes, int state )
    {
        // Replaces the whole entry without normalizing, so state must already be a valid index
        // from 0 to 7.
        states[ state ] = createStateInfo( attributes );
    }

    /**
     * A single scratch point shared by all buttons. align writes it, and setPosition reads it
     * within the same call to configureForCurrentState.
     */
    private static final Point tmpPoint = new Point();

    private void configureForCurrentState()
    {
        if( ignoreConfiguration == 0 ) {
            int state = getState();

            Image backgroundImage = getBackgroundForState( state );
            buttonImage.setImage( backgroundImage );

            float backgroundWidth, backgroundHeight;
            // When scaling, the background covers the whole button. Otherwise it uses the image's
            // own size, or 0x0 when no background is set.
            if( scaleBackgroundImage ) {
                backgroundWidth = getWidth();
                backgroundHeight = getHeight();
            }
            else if( backgroundImage != null ) {
                backgroundWidth = backgroundImage.getWidth();
                backgroundHeight = backgroundImage.getHeight();
            }
            else {
                backgroundWidth = 0;
                backgroundHeight = 0;
            }
            buttonImage.setEdgeInsets( getExpandableInsetsForState( state ) );
            setColor( getColorForState( state ) );

            Insets backgroundInsets = getBackgroundInsetsForState( state );
            Rect imageRect = new Rect( 0.0f, 0.0f, backgroundWidth, backgroundHeight );
            if( backgroundInsets != null ) {
                imageRect.inset( backgroundInsets );
            }
            buttonImage.setRect( imageRect );

            Image icon = getIconForState( state );
            // An icon for the current state hides the title. With no icon, the icon view is hidden
            // and the title is shown and styled.
            if( icon != null ) {
                if( this.icon == null ) {
                    this.icon = new ImageView();
                    addSubview( this.icon );
                }
                if( titleLabel != null ) {
                    titleLabel.setVisible( false );
                }
                this.icon.setVisible( true );
                this.icon.setImage( icon );

                Insets contentInsets = getContentInsetsForState( state );
                AnchorAlignment iconAlignment = getIconAlignmentForState( state );
                if( contentInsets != null ) {
                    ImageView iconView = this.icon;
                    float iconWidth = iconView.getWidth();
                    float iconHeight = iconView.getHeight();
                    // Align the icon inside the button minus the content insets, then shift it by
                    // the left and top insets. For example, a 100x50 button with insets left 10,
                    // right 10, top 5, bottom 5 gives an 80x40 box offset by (10, 5).
                    float boxWidth = getWidth() - contentInsets.left - contentInsets.right;
                    float boxHeight = getHeight() - contentInsets.top - contentInsets.bottom;
                    Point loc = tmpPoint;
                    AnchorAlignment.align( iconAlignment, iconWidth, iconHeight, boxWidth, boxHeight, loc );
                    loc.x += contentInsets.left;
                    loc.y += contentInsets.top;
                }
                else {
                    AnchorAlignment.align( iconAlignment, this.icon.getWidth(), this.icon.getHeight(), getWidth(), getHeight(), tmpPoint );
                }
                this.icon.setPosition( tmpPoint );
            }
            else {
                if( this.icon != null ) {
                    this.icon.setVisible( false );
                }
                if( titleLabel != null ) {
                    titleLabel.setVisible( true );
                    titleLabel.setFont( getFontForState( state ) );
                    RGBAColor textColor = getFontColorForState( state );
                    if( textColor != null ) {
                        titleLabel.setColor( textColor.r, textColor.g, textColor.b, textColor.a );
                    }
                    else {
                        // Opaque white is used when no state in the chain sets a font color.
                        titleLabel.setColor( 1.0f, 1.0f, 1.0f, 1.0f );
                    }

                    // the label fills the button minus the content insets, if any
                    Insets contentInsets = getContentInsetsForState( state );
                    if( contentInsets != null ) {
                        titleLabel.setPosition( contentInsets.left, contentInsets.top );
                        titleLabel.setSize( getWidth() - contentInsets.left - contentInsets.right,
                                            getHeight() - contentInsets.top - contentInsets.bottom );
                    }
                    else {
                        titleLabel.setRect( 0.0f, 0.0f, getWidth(), getHeight() );
                    }
                    titleLabel.setAlignment( getTextAlignmentForState( state ) );
                }
            }
        }
    }

    protected void stateChanged( int oldState, int newState )
    {
        configureForCurrentState();
    }

    @Override
    public void setPositionAndSize( float x, float y, float width, float height )
    {
        // Computed before the super call, which changes what getWidth and getHeight return. A move
        // without a size change does not relayout, since all child rects are relative to the
        // button.
        final boolean sizeChanged = ( width != getWidth() || height != getHeight() );
        super.setPositionAndSize( x, y, width, height );
        if( sizeChanged ) {
            configureForCurrentState();
        }
    }

    /**
     * Sizes the view to its content if the background is scaled, otherwise to its background images.
     */
    @Override
    public void sizeToFit()
    {
        // Scaled buttons grow to fit icon or title. Unscaled ones take the largest background.
        if( scaleBackgroundImage ) {
            sizeToFitContent();
        }
        else {
            sizeToFitBackgroundImage();
        }
    }

    protected void sizeToFitContent()
    {
        // Content sizing never ends below the background fit. It starts from the background size
        // and only grows.
        sizeToFitBackgroundImage();
        float worstWidth = getWidth();
        float worstHeight = getHeight();

        // Icon sizes are considered only once the icon view exists, that is, after an icon has
        // been shown at least once. Otherwise the title decides. Icons and fonts are read from
        // each state directly, without inheritance, while content insets are inherited.
        if( this.icon != null ) {
            for( int i = 0; i < STATE_COUNT; i++ ) {
                StateInfo stateInfo = states[ i ];

                if( stateInfo != null ) {
                    int thisWidth;
                    int thisHeight;
                    Image icon = stateInfo.icon;

                    if( icon != null ) {
                        thisWidth = icon.getWidth();
                        thisHeight = icon.getHeight();

                        // the content insets specify how much area is available for the icon. 
                        // if there are insets, then the requested size of the view is 
                        // the size of the icon, plus the insets. 
                        Insets contentInsets = getContentInsetsForState( i );
                        // Icon 40x30 with insets left 10, right 10, top 5, bottom 5 asks for
                        // 60x40.
                        if( contentInsets != null ) {
                            thisWidth += contentInsets.left + contentInsets.right;
                            thisHeight += contentInsets.top + contentInsets.bottom;
                        }

                        if( thisWidth > worstWidth ) {
                            worstWidth = thisWidth;
                        }
                        if( thisHeight > worstHeight ) {
                            worstHeight = thisHeight;
                        }
                    }
                }
            }
        }
        else if( titleLabel != null ) {
            for( int i = 0; i < STATE_COUNT; i++ ) {
                StateInfo stateInfo = states[ i ];

                if( stateInfo != null ) {
                    Font font = stateInfo.font;

                    if( font == null ) {
                        // State 0 without its own font falls back to the label's current font.
                        // Other states without a font are skipped.
                        if( i == 0 ) {
                            font = titleLabel.getFont();
                            if( font == null ) {
                                continue;
                            }
                        }
                        else {
                            continue;
                        }
                    }

                    Rect box = font.getBoundingBoxForString( titleLabel.getText(), 0, null );
                    int thisWidth = (int)box.width;
                    // Height is at least the font's line height, even for a shorter string.
                    int thisHeight = (int)Math.max( font.getLineHeight(), box.height );

                    Insets contentInsets = getContentInsetsForState( i );
                    if( contentInsets != null ) {
                        thisWidth += contentInsets.left + contentInsets.right;
                        thisHeight += contentInsets.top + contentInsets.bottom;
                    }

                    if( thisWidth > worstWidth ) {
                        worstWidth = thisWidth;
                    }
                    if( thisHeight > worstHeight ) {
                        worstHeight = thisHeight;
                    }
                }
            }
        }

        setSize( worstWidth, worstHeight );
    }

    /**
     * Sizes the view to the largest background image of all states, including background insets.
     */
    protected void sizeToFitBackgroundImage()
    {
        int thisWidth, thisHeight;

        // Starting at 1 keeps the button at least 1x1 when no state has a background.
        int worstWidth = 1;
        int worstHeight = 1;
        for( int i = 0; i < STATE_COUNT; i++ ) {
            StateInfo stateInfo = states[ i ];

            if( stateInfo != null ) {
                Image image = stateInfo.background;
                if( image != null ) {
                    thisWidth = image.getWidth();
                    thisHeight = image.getHeight();

                    // if there are background insets, add them onto the size
                    Insets backgroundInsets = getBackgroundInsetsForState( i );
                    if( backgroundInsets != null ) {
                        // A 100x40 image with background insets left 5, right 5, top 2, bottom 2
                        // asks for 110x44. Only backgrounds set directly on a state count, but
                        // their insets are inherited.
                        thisWidth += backgroundInsets.left + backgroundInsets.right;
                        thisHeight += backgroundInsets.top + backgroundInsets.bottom;
                    }

                    if( thisWidth > worstWidth ) {
                        worstWidth = thisWidth;
                    }
                    if( thisHeight > worstHeight ) {
                        worstHeight = thisHeight;
                    }
                }
            }
        }

        setSize( worstWidth, worstHeight );
    }

    @Override
    protected String defaultAnalyticsIdentifier()
    {
        // Identified by the state 0 icon's image name, or null when state 0 has no icon.
        Image icon = getIconForState( STATE_NORMAL );
        return icon != null ? icon.getImageName() : null;
    }

    @Override
    protected boolean shouldSaveChildren()
    {
        // Subviews are rebuilt by setupNode on load, so they are not saved with the button.
        return false;
    }
}
