/** Small replacement for Doist's DragDropHelper (not served): hands dragging on to androidx ItemTouchHelper. */
package io.doist.recyclerviewext.dragdrop;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class DragDropHelper {

    /** Told about a drag started with {@link #start(int)}; usually the adapter. */
    public interface Callback {
        void onDragStarted(RecyclerView.ViewHolder holder, boolean shouldAnimate);

        /** x, y: where the dragged item's top-left corner would go, in the RecyclerView's coordinates. */
        void onDragMoved(RecyclerView.ViewHolder holder, int x, int y);

        /** Moves the dragged item to position and returns the position it ended up at. */
        int onDragTo(RecyclerView.ViewHolder holder, int position);

        void onDragStopped(RecyclerView.ViewHolder holder, boolean shouldAnimate);
    }

    private RecyclerView recyclerView;
    private Callback callback;
    private ItemTouchHelper itemTouchHelper;
    private boolean translateEnabled = true;
    private boolean swapEnabled = true;
    private boolean scrollEnabled = true;

    public void attach(RecyclerView recyclerView, Callback callback) {
        this.recyclerView = recyclerView;
        this.callback = callback;
        itemTouchHelper = new ItemTouchHelper(new TouchCallback());
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /** Starts dragging the item at the adapter position (call while the finger is down, e.g. on long press). */
    public void start(int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            translateEnabled = true;
            swapEnabled = true;
            scrollEnabled = true;
            itemTouchHelper.startDrag(holder);
        }
    }

    /** False keeps the dragged item where it is instead of following the finger. */
    public void setTranslateEnabled(boolean enabled) {
        translateEnabled = enabled;
    }

    /** False stops the dragged item from swapping places with others. */
    public void setSwapEnabled(boolean enabled) {
        swapEnabled = enabled;
    }

    /** False stops the list from scrolling when the item is dragged to its edge. */
    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    private final class TouchCallback extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder holder) {
            int drag = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            return makeMovementFlags(drag, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public boolean canDropOver(RecyclerView rv, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
            return swapEnabled;
        }

        @Override
        public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
            int from = holder.getBindingAdapterPosition();
            int to = target.getBindingAdapterPosition();
            if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) {
                return false;
            }
            return callback.onDragTo(holder, to) != from;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
            super.onSelectedChanged(holder, actionState);
            if (holder != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                callback.onDragStarted(holder, true);
            }
        }

        @Override
        public void clearView(RecyclerView rv, RecyclerView.ViewHolder holder) {
            super.clearView(rv, holder);
            callback.onDragStopped(holder, true);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView rv, RecyclerView.ViewHolder holder, float dX, float dY,
                int actionState, boolean isCurrentlyActive) {
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && isCurrentlyActive) {
                int x = Math.round(holder.itemView.getLeft() + dX);
                int y = Math.round(holder.itemView.getTop() + dY);
                callback.onDragMoved(holder, x, y);
                if (!translateEnabled) {
                    return;
                }
            }
            super.onChildDraw(c, rv, holder, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public int interpolateOutOfBoundsScroll(RecyclerView rv, int viewSize, int viewSizeOutOfBounds,
                int totalSize, long msSinceStartScroll) {
            if (!scrollEnabled) {
                return 0;
            }
            return super.interpolateOutOfBoundsScroll(rv, viewSize, viewSizeOutOfBounds, totalSize, msSinceStartScroll);
        }
    }
}
