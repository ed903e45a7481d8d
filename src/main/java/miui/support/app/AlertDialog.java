/*
 * Builds platform alert dialogs through a fluent Builder. Each setter only records a value.
 * create() gets a dialog from newDialog() and applies the recorded values, skipping any left
 * unset. When a single-choice list is given, it becomes a ListView that takes the place of any
 * custom view and passes row clicks to the item listener with the row's position. show() is
 * create() followed by showing the dialog.
 */
package miui.support.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The support library's alert dialog, written on the platform AlertDialog. Builder collects the
 * parts and create() puts them on a new dialog; a single-choice list is shown in a ListView set as
 * the dialog's view.
 */
public class AlertDialog extends android.app.AlertDialog {

    /**
     * Protected, so dialogs come from Builder.newDialog or from a subclass such as
     * AlertDialogHelper.
     */
    protected AlertDialog(Context context) {
        super(context);
    }

    protected AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Holds every part until create() and touches no dialog before then. Setters may therefore be
     * called in any order, and one builder can make several dialogs with the same parts.
     */
    public static class Builder {
        private final Context context;
        private final int themeResId;
        private CharSequence title;
        private CharSequence message;
        /**
         * Zero means no icon, and the same holds for iconAttrId. When both are set, create()
         * applies the attribute after the resource.
         */
        private int iconId;
        private int iconAttrId;
        private View view;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        /**
         * A non-null array switches create() to the list layout. A checkedItem of -1, the default,
         * leaves every row unchecked.
         */
        private CharSequence[] items;
        private int checkedItem = -1;
        private DialogInterface.OnClickListener itemListener;
        /**
         * Dialogs are cancelable unless a caller turns this off, and create() applies the value
         * every time.
         */
        private boolean cancelable = true;
        private DialogInterface.OnCancelListener cancelListener;
        private DialogInterface.OnDismissListener dismissListener;
        private DialogInterface.OnShowListener showListener;

        public Builder(Context context) {
            this(context, 0);
        }

        /**
         * A theme of 0 takes the default alert dialog theme of the context.
         */
        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        public Builder setTitle(int titleId) {
            // The text is read from the context's resources now, not when create() runs.
            this.title = context.getText(titleId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int messageId) {
            this.message = context.getText(messageId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setIcon(int iconId) {
            this.iconId = iconId;
            return this;
        }

        /**
         * The icon is taken from this attribute of the dialog's theme, as the platform does.
         */
        public Builder setIconAttribute(int attrId) {
            this.iconAttrId = attrId;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getText(textId), listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        /**
         * A click on an item reports its position to listener as "which"; the dialog stays open
         * unless the listener dismisses it.
         */
        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem,
                                           DialogInterface.OnClickListener listener) {
            this.items = items;
            this.checkedItem = checkedItem;
            this.itemListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public Builder setOnShowListener(DialogInterface.OnShowListener listener) {
            this.showListener = listener;
            return this;
        }

        /**
         * Makes the dialog that create() fills in; subclasses return their own dialog type.
         */
        protected AlertDialog newDialog(Context context, int themeResId) {
            return new AlertDialog(context, themeResId);
        }

        public AlertDialog create() {
            // newDialog is the only hook for the dialog's type, so a subclass gets its own dialog
            // filled in by this same code.
            final AlertDialog dialog = newDialog(context, themeResId);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (iconId != 0) {
                dialog.setIcon(iconId);
            }
            if (iconAttrId != 0) {
                dialog.setIconAttribute(iconAttrId);
            }
            // A null text means no button is added. The listener may be null.
            if (positiveText != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            if (items != null) {
                // The list is built with the dialog's context, so its rows take the dialog theme's
                // look rather than the builder context's.
                ListView listView = new ListView(dialog.getContext());
                listView.setAdapter(new ArrayAdapter<>(dialog.getContext(),
                        android.R.layout.simple_list_item_single_choice, items));
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // A checkedItem out of range, such as -1 or items.length, checks nothing instead
                // of throwing.
                if (checkedItem >= 0 && checkedItem < items.length) {
                    listView.setItemChecked(checkedItem, true);
                    // setSelection scrolls the list so the checked row is in view when the dialog
                    // opens.
                    listView.setSelection(checkedItem);
                }
                // The itemListener field is read at click time, so a later setSingleChoiceItems on
                // this builder changes what an already created dialog calls.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                        if (itemListener != null) {
                            // The dialog is passed as the DialogInterface, so the listener can
                            // dismiss it. The "which" argument is the row's position, for example
                            // 2 for the third item.
                            itemListener.onClick(dialog, position);
                        }
                    }
                });
                dialog.setView(listView);
            } else if (view != null) {
                dialog.setView(view);
            }
            // Applied unconditionally, since the builder's default is also true.
            dialog.setCancelable(cancelable);
            if (cancelListener != null) {
                dialog.setOnCancelListener(cancelListener);
            }
            if (dismissListener != null) {
                dialog.setOnDismissListener(dismissListener);
            }
            if (showListener != null) {
                dialog.setOnShowListener(showListener);
            }
            return dialog;
        }

        /**
         * Creates and shows in one call, and returns the dialog already showing.
         */
        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
