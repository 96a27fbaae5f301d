package com.obvotra.components.dialogs.card;

import com.obvotra.components.dialogs.CardDialog;

/**
 * An activity that hosts card dialogs: CardDialog tells it each card it shows through
 * {@link CardDialog.CardHost#onCardShown}.
 */
public interface CardDialogListener extends CardDialog.CardHost {
}
