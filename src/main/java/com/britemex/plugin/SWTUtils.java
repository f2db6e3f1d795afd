/*
 * Builds SWT widgets with a shared look for the plugin's forms: a two-column grid layout, titled
 * groups, fixed-width text boxes, bold labels and push buttons. Each factory creates its widget as
 * a child of the given parent and sets GridData on it. The parent should therefore use a
 * GridLayout, such as the one returned here.
 */
package com.britemex.plugin;

import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

class SWTUtils {
    static GridLayout getDefaultGridLayout() {
        // Two columns of unequal width, with 15 pixels between columns and 10 between rows.
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.horizontalSpacing = 15;
        gridLayout.verticalSpacing = 10;

        return gridLayout;
    }

    static Group getDefaultGroup(final Composite parent,final String groupTitle,final boolean exclude) {
        final Group titleGroup = new Group(parent, SWT.NONE);
        titleGroup.setLayout(new GridLayout(1, false));
        final GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
        // With exclude true, the parent's GridLayout skips the group when sizing and placing
        // children, so it takes no space while still existing.
        gridData.exclude = exclude;
        titleGroup.setLayoutData(gridData);
        titleGroup.setText(groupTitle);
        return titleGroup;
    }

    static Text createTextbox(final Composite parent) {
        final Text text = new Text(parent, SWT.BORDER);
        final GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // The hint sets a preferred width of 200 pixels, and grabbing horizontal space lets the
        // box grow wider when the column has room.
        gridData.widthHint = 200;
        text.setLayoutData(gridData);
        return text;
    }

    static Text createPasswordTextbox(final Composite parent) {
        // SWT.PASSWORD masks the typed characters; otherwise this matches createTextbox.
        final Text text = new Text(parent, SWT.PASSWORD | SWT.BORDER);
        final GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gridData.widthHint = 200;
        text.setLayoutData(gridData);
        return text;
    }

    static Label createLabel(final Composite parent,final String text) {
        final Label label = new Label(parent, SWT.NONE);
        setBoldFont(label);
        label.setText(text);
        final GridData gridData = new GridData(SWT.LEFT, SWT.TOP, false, false);
        label.setLayoutData(gridData);
        return label;
    }

    static void setBoldFont(final Control control) {
        // Every call creates a new Font on the control's display, disposed with the control.
        final FontDescriptor boldDescriptor = FontDescriptor.createFrom(control.getFont()).setStyle(SWT.BOLD);
        final Font boldFont = boldDescriptor.createFont(control.getDisplay());
        control.setFont(boldFont);
        control.addDisposeListener(e -> boldFont.dispose());
    }

    static Button createButton(final Composite parent,final String text) {
        final Button btn = new Button(parent, SWT.PUSH);
        btn.setText(text);
        return btn;
    }

}
