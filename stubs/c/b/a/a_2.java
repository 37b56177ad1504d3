// Stand-in for the fragment navigator library the app was built with (not served here); see README.
package c.b.a;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the fragment navigator library the app was built with; written from its callers
 * (MainActivity). It keeps one stack of fragments per tab inside one container. Only the top
 * fragment of the current tab is shown: the others are hidden (their views are kept) and held at
 * STARTED, so the shown fragment gets onResume each time it comes back on screen and a hidden one
 * gets onPause.
 */
public class a_2 {

    /** Gives the root fragment of a tab, asked the first time that tab is shown. */
    public interface c_2 {
        Fragment b(int index);
    }

    /** Told after each change of fragment. */
    public interface d {
        // A switch to the tab at index, whose top fragment is now shown
        void a(Fragment fragment, int index);

        // A push, pop or clear on the current tab; fragment is the new top
        void a(Fragment fragment, e transactionType);
    }

    /** Kind of change reported to d. REPLACE is not produced by this stand-in. */
    public enum e {
        PUSH, POP, REPLACE, CLEAR
    }

    /** Builder, made by a_2.a(Bundle, FragmentManager, int). */
    public static final class b_2 {
        private final Bundle savedInstanceState;
        private final FragmentManager fragmentManager;
        private final int containerId;
        private d transactionListener;
        private c_2 rootListener;
        private int tabCount = 1;

        private b_2(Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
            this.savedInstanceState = savedInstanceState;
            this.fragmentManager = fragmentManager;
            this.containerId = containerId;
        }

        // Set the transaction listener
        public b_2 a(d listener) {
            this.transactionListener = listener;
            return this;
        }

        // Set the root fragment listener and the number of tabs
        public b_2 a(c_2 rootListener, int tabCount) {
            this.rootListener = rootListener;
            this.tabCount = tabCount;
            return this;
        }

        // Build the navigator and show tab 0. No listener is told of this first show.
        public a_2 a() {
            a_2 navigator = new a_2(fragmentManager, containerId, rootListener, transactionListener, tabCount);
            navigator.start(savedInstanceState);
            return navigator;
        }
    }

    public static b_2 a(Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
        return new b_2(savedInstanceState, fragmentManager, containerId);
    }

    private final FragmentManager fragmentManager;
    private final int containerId;
    private final c_2 rootListener;
    private final d transactionListener;
    // One stack per tab; an empty stack means the tab has not been shown yet
    private final List<List<Fragment>> stacks = new ArrayList<>();
    private int currentTab = 0;
    private int tagCounter = 0;

    private a_2(FragmentManager fragmentManager, int containerId, c_2 rootListener, d transactionListener,
            int tabCount) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        this.rootListener = rootListener;
        this.transactionListener = transactionListener;
        for (int i = 0; i < tabCount; i++)
            stacks.add(new ArrayList<>());
    }

    /**
     * The saved state is accepted but not restored: the stacks always start fresh at tab 0.
     * Fragments the FragmentManager restored into the container are removed first, so they do not
     * lie under the new ones.
     */
    private void start(Bundle savedInstanceState) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (savedInstanceState != null) {
            for (Fragment restored : fragmentManager.getFragments()) {
                if (restored != null && restored.getId() == containerId)
                    transaction.remove(restored);
            }
        }
        Fragment root = rootListener.b(0);
        stacks.get(0).add(root);
        transaction.add(containerId, root, newTag(0));
        run(transaction);
    }

    // Push a fragment onto the current tab's stack
    public void a(Fragment fragment) {
        List<Fragment> stack = stacks.get(currentTab);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hide(transaction, top(stack));
        stack.add(fragment);
        transaction.add(containerId, fragment, newTag(currentTab));
        run(transaction);
        notify(fragment, e.PUSH);
    }

    // Pop the current tab's top fragment; does nothing at the root
    public void g() {
        popTo(stacks.get(currentTab).size() - 1, e.POP);
    }

    // Clear the current tab's stack down to its root; does nothing (and tells no one) at the root
    public void b() {
        popTo(1, e.CLEAR);
    }

    // Remove the current tab's fragments above the given stack size (never the root) and show the new top
    private void popTo(int size, e type) {
        List<Fragment> stack = stacks.get(currentTab);
        if (stack.size() <= 1)
            return;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        while (stack.size() > size)
            transaction.remove(stack.remove(stack.size() - 1));
        Fragment newTop = top(stack);
        show(transaction, newTop);
        run(transaction);
        notify(newTop, type);
    }

    // True when the current fragment is its tab's root
    public boolean f() {
        return stacks.get(currentTab).size() <= 1;
    }

    // The current tab index
    public int e() {
        return currentTab;
    }

    // Switch to a tab, asking for its root fragment the first time it is shown
    public void b(int index) {
        List<Fragment> newStack = stacks.get(index);
        if (index != currentTab) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            hide(transaction, top(stacks.get(currentTab)));
            if (newStack.isEmpty()) {
                Fragment root = rootListener.b(index);
                newStack.add(root);
                transaction.add(containerId, root, newTag(index));
            } else {
                show(transaction, top(newStack));
            }
            currentTab = index;
            run(transaction);
        }
        // A switch to the tab already shown changes nothing but is still reported
        if (transactionListener != null)
            transactionListener.a(top(newStack), index);
    }

    private static Fragment top(List<Fragment> stack) {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    // Unique tag, so callers can find the fragment again with findFragmentByTag(getTag())
    private String newTag(int tab) {
        return "tab" + tab + "_frag" + (++tagCounter);
    }

    private static void hide(FragmentTransaction transaction, Fragment fragment) {
        if (fragment == null)
            return;
        transaction.hide(fragment);
        // Capped at STARTED, so the hidden fragment is paused
        transaction.setMaxLifecycle(fragment, Lifecycle.State.STARTED);
    }

    private static void show(FragmentTransaction transaction, Fragment fragment) {
        if (fragment == null)
            return;
        transaction.show(fragment);
        transaction.setMaxLifecycle(fragment, Lifecycle.State.RESUMED);
    }

    /**
     * Commits and runs the transaction at once, so the fragments exist (and can be found by tag)
     * when this returns. When called while the FragmentManager is already executing transactions,
     * e.g. from a fragment's onResume, the transaction stays queued and the manager runs it as
     * soon as it is done. State loss is allowed, since the saved state is not restored anyway.
     */
    private void run(FragmentTransaction transaction) {
        transaction.commitAllowingStateLoss();
        try {
            fragmentManager.executePendingTransactions();
        } catch (IllegalStateException ex) {
            // Already executing transactions: the queued one runs when those are done. Any other
            // failure is passed on.
            String message = ex.getMessage();
            if (message == null || !message.contains("already executing"))
                throw ex;
        }
    }

    private void notify(Fragment fragment, e type) {
        if (transactionListener != null)
            transactionListener.a(fragment, type);
    }
}
