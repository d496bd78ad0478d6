/*
 * Opens the book folder given as the first argument through Main, then on the Swing event thread
 * shows a transaction search panel over that book's root account in its own frame. Closing the
 * frame prints each criterion the panel's getters return, then calls goneAway on the panel. Only
 * openBook is called on Main, so no syncing or background worker runs.
 */
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TxnSearchConfigPanel;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Shows the transaction search panel on the book in the folder given, and prints what its getters
 * return when the window is closed. Run: java -cp target/classes examples/SearchPanelExample.java BOOKDIR
 */
public class SearchPanelExample {
  public static void main(String[] args) throws Exception {
    Main main = new Main();
    // The book must be open before the queued GUI code runs, because the panel is built from
    // gui.getCurrentBook(), which is null until openBook.
    main.openBook(new File(args[0]));
    PelnoviaGUI gui = new PelnoviaGUI(main);
    SwingUtilities.invokeLater(() -> {
      TxnSearchConfigPanel panel = new TxnSearchConfigPanel(gui, gui.getCurrentBook().getRootAccount(), true, true, true);
      panel.reset();
      JFrame frame = new JFrame("Search criteria");
      // Disposing on close is what fires windowClosed below; a frame that was only hidden would
      // never print.
      frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      frame.addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosed(WindowEvent e) {
          System.out.println("combine: " + panel.getGroupingType());
          // getAccount may return null, so the full name is read only when an account is set.
          System.out.println("account: " + (panel.getAccount() == null ? null : panel.getAccount().getFullAccountName()));
          System.out.println("amounts: " + panel.getMinimumAmount() + " to " + panel.getMaximumAmount());
          System.out.println("description: " + panel.getDescription());
          System.out.println("dates: " + panel.getMinimumDate() + " to " + panel.getMaximumDate()
                             + (panel.getTaxDateOnly() ? " (tax date)" : ""));
          System.out.println("check number: " + panel.getCheckNum());
          System.out.println("memo: " + panel.getMemo());
          System.out.println("cleared/reconciling/uncleared: " + panel.getClearedCleared() + "/"
                             + panel.getClearedReconciling() + "/" + panel.getClearedUncleared());
          System.out.println("tags: " + panel.getTags() + " " + panel.getTagLogic());
          System.out.println("categories: " + panel.getCategoriesString());
          panel.goneAway();
        }
      });
      frame.getContentPane().add(panel);
      frame.pack();
      frame.setVisible(true);
    });
  }
}
