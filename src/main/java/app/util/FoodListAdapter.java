/*
 * Shows a meal in a RecyclerView as a header with an optional photo, one row per food item, and a
 * footer with totals. Each position maps to one of three view types, and each type is inflated
 * into its own holder. Item rows and the footer are bound on every bind call, but the header sets
 * its photo only when its holder is created. The holders are inner classes, so the header can read
 * the adapter's image path.
 */
package app.util;

import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soltetix.contour.R;

import java.util.List;

import food.FoodData;
import food.FoodItem;

public final class FoodListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // Data
    private final List<FoodItem> foodItems;
    private final FoodData foodData;
    // View Types
    private final int itemViewType = 1;
    private final int footerViewType = 2;
    /**
     * Never assigned, so the header type is 0, which differs from the item type (1) and the footer
     * type (2).
     */
    private int headerViewType;
    // Image Path
    private String snaqImagePath = "";

    /**
     * The list and the totals object are stored by reference.
     */
    public FoodListAdapter(List<FoodItem> foodItems, FoodData foodData) {
        this.foodItems = foodItems;
        this.foodData = foodData;
    }

    /**
     * An empty list still produces two rows: the header and the footer.
     */
    @Override
    public int getItemCount() {
        // Adding 2 for header and footer
        return foodItems.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header and position size + 1 is the footer. With three items,
        // positions 1 to 3 are rows and 4 is the footer.
        return (position == 0) ? headerViewType :
                (position == foodItems.size() + 1) ? footerViewType : itemViewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header holders are skipped here, so the photo set in the ImageViewHolder constructor is
        // not refreshed when the header is rebound.
        if (!(holder instanceof ImageViewHolder)) {
            if (holder instanceof SummaryViewHolder) {
                ((SummaryViewHolder) holder).bind(foodData);
            } else if (holder instanceof FoodItemViewHolder) {
                // Shifts by one for the header row, so position 1 binds item 0.
                FoodItem currentItem = foodItems.get(position - 1);
                ((FoodItemViewHolder) holder).bind(currentItem);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;

        // The three view types are 0, 1 and 2, so exactly one branch matches each type.
        if (viewType == headerViewType) {
            // Inflate header layout
            View headerView = inflater.inflate(R.layout.header_layout, parent, false);
            viewHolder = new ImageViewHolder(headerView);
        } else if (viewType == footerViewType) {
            // Inflate footer layout
            View footerView = inflater.inflate(R.layout.footer_layout, parent, false);
            viewHolder = new SummaryViewHolder(footerView);
        } else {
            // Inflate item layout
            View itemView = inflater.inflate(R.layout.item_food, parent, false);
            viewHolder = new FoodItemViewHolder(itemView);
        }

        return viewHolder;
    }

    public final class FoodItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView foodNameView;
        private final TextView weightView;
        private final TextView proteinView;
        private final TextView fatView;
        private final TextView caloriesView;
        private final TextView carbsView;

        public FoodItemViewHolder(View itemView) {
            super(itemView);
            foodNameView = itemView.findViewById(R.id.textViewFoodName);
            weightView = itemView.findViewById(R.id.textViewWeight);
            proteinView = itemView.findViewById(R.id.textViewProteinVal);
            fatView = itemView.findViewById(R.id.textViewFatVal);
            caloriesView = itemView.findViewById(R.id.textViewCaloriesVal);
            carbsView = itemView.findViewById(R.id.textViewCarbsVal);
        }

        public final void bind(FoodItem foodItem) {
            foodNameView.setText(foodItem.getName());
            weightView.setText(foodItem.getWeight());
            proteinView.setText(foodItem.getProtein());
            fatView.setText(foodItem.getFat());
            caloriesView.setText(foodItem.getCalories());
            carbsView.setText(foodItem.getCarbs());
        }
    }

    public final class ImageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;

        public ImageViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.imgFood);
            // Clips the image to the view's outline, such as a rounded background shape.
            imageView.setClipToOutline(true);

            // The path is read only when the header holder is created; an empty path hides the
            // image view entirely.
            if (!snaqImagePath.equals("")) {
                // BitmapFactory.decodeFile returns null for a missing or unreadable file, which
                // leaves the view with no bitmap.
                imageView.setImageBitmap(BitmapFactory.decodeFile(snaqImagePath));
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
    }

    public final class SummaryViewHolder extends RecyclerView.ViewHolder {
        private final TextView totalCaloriesView;
        private final TextView totalFatsView;
        private final TextView totalProteinsView;
        private final TextView totalCarbsView;

        public SummaryViewHolder(View itemView) {
            super(itemView);

            totalCaloriesView = itemView.findViewById(R.id.tvTotalCaloriesVal);
            totalFatsView = itemView.findViewById(R.id.tvTotalFatsVal);
            totalProteinsView = itemView.findViewById(R.id.tvTotalProtiensVal);
            totalCarbsView = itemView.findViewById(R.id.tvTotalCarbsVal);
        }

        public final void bind(FoodData foodData) {
            // Totals come from FoodData itself and are not summed from the item list.
            totalCaloriesView.setText(foodData.getTotalCalories());
            totalFatsView.setText(foodData.getTotalFats());
            totalProteinsView.setText(foodData.getTotalProteins());
            totalCarbsView.setText(foodData.getTotalCarbs());
        }
    }

    public final void setSnaqImagePath(String snaqImagePath) {
        // Reaches only header holders created after this call; an existing header keeps its
        // earlier image.
        this.snaqImagePath = snaqImagePath;
    }
}
