/*
 * Draws a selectable menu grid on a Canvas and moves its selection from key input. Items are laid
 * out row-major, cols per row, and rows of them are visible at a time starting at firstRow.
 * selected is a flat item index: handleKey moves it by 1 for left and right or by cols for up and
 * down, wrapping at the ends and shifting firstRow so the selection stays in view. paint draws the
 * panel, title and items, plus a box and a hint on the selected cell. The static focused and
 * listener fields are shared by every grid, so the last grid to call requestFocus, including
 * through its constructor, takes focus, and setListener replaces the listener for all grids.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// 滚动网格控件，用于显示可选择的列表
// 支持自动滚动、分行显示和项目选择
public final class ScrollGrid {

    // 网格数据：名称数组和提示数组，以及尺寸参数
    public String[] items;
    public String[] hints;
    public int x;
    public int y;
    public int rows;
    public int cols;
    /**
     * Being static, one listener receives change events from every grid.
     */
    public static GameCanvas listener;
    public int cellWidth;
    public int cellHeight;
    // 当前选中的项目索引
    int selected = -1;
    // 当前滚动到的首行偏移
    int firstRow;
    /**
     * Equals count divided by cols, rounded up.
     */
    int totalRows;
    // 控件启用和可见状态
    public boolean enabled = true;
    public boolean visible = true;
    // 网格顶部的标题字符串
    public String title = null;
    // 提示文字的水平偏移
    private int hintOffset;
    /**
     * Added to the x of the text, the selection box and the hint, but not of the panel.
     */
    public int padX;
    // 是否支持自动滚动模式
    public boolean autoScroll;
    // 自动滚动的像素偏移
    int scrollTick;
    /**
     * removeItem lowers count while items keeps its length; navigation and getSelected go by
     * count.
     */
    public int count;
    // 用于绘制的递增计数器
    int tick;
    /**
     * Only the grid stored here draws a selection box.
     */
    static ScrollGrid focused;
    // 文字对齐方式：0=左对齐，1=居中
    public byte align;

    public ScrollGrid(String title, String[] items, int x, int y, int rows, int cols, int cellWidth) {
        this.title = title;
        this.items = items;
        // 根据项目数组确定项目总数
        int count;
        if (this.items == null) {
            count = 0;
        }
        else {
            count = this.items.length;
        }
        // setup resets cellWidth to 53, so the constructor's cellWidth must be assigned afterwards
        // to take effect.
        this.setup(count, x, y, rows, cols);
        this.cellWidth = cellWidth;
        this.reset();
        this.requestFocus();
    }

    private void setup(int count, int x, int y, int rows, int cols) {
        this.x = x;
        this.y = y;
        this.rows = rows;
        this.cols = cols;
        // 默认单元格尺寸
        cellWidth = 53;
        cellHeight = 23;
        this.count = count;
        // 计算总行数
        totalRows = count / this.cols;
        if (totalRows * this.cols < count) {
            ++totalRows;
        }
    }

    // 重置选中项和滚动位置到初始状态
    public final void reset() {
        firstRow = 0;
        // selected is set to 0 even for an empty grid; getSelected then reports -1.
        selected = 0;
    }

    // 通知注册的监听器
    protected final void notifyChange(int index, int selected) {
        if (ScrollGrid.listener != null) {
            // Passing this lets the shared listener tell which grid fired.
            ScrollGrid.listener.onGridChange(this, index, selected);
        }
    }

    // 设置选中改变事件的监听器
    public final void setListener(GameCanvas listener) {
        ScrollGrid.listener = listener;
    }

    // 让此网格获得键盘焦点
    public final void requestFocus() {
        ScrollGrid.focused = this;
    }

    // 绘制网格：背景面板、标题、单元格以及选中边框
    public final void paint(Graphics graphics) {
        graphics.setFont(GameCanvas.font);
        this.tick += 70;
        if (this.tick > 10000) {
            this.tick = 0;
        }
        // 根据是否有标题调整顶部偏移
        int titleOffset;
        if (this.title == null) {
            titleOffset = 0;
        }
        else {
            titleOffset = 25;
        }
        if (this.visible) {
            // 没有行、列或项目时使用较小的内边距
            int panelPad = 8;
            if (this.rows == 0 || this.cols == 0 || this.items == null) {
                panelPad = 6;
            }
            // 绘制带边框的网格背景面板
            GameCanvas.drawPanel(graphics, this.x - 2, this.y - 2, this.cellWidth * this.cols + 12, this.cellHeight * this.rows + panelPad + titleOffset + 6, true);
        }
        if (this.title != null) {
            graphics.setColor(0);
            // 在网格顶部绘制标题
            GameCanvas.drawText(graphics, this.title, this.x + 6, this.y + 3, 0xFFFFFF, 0);
        }
        // 遍历可见行和列以绘制每个项目
        for (int row = this.firstRow; row < this.firstRow + this.rows; ++row) {
            for (int col = 0; col < this.cols; ++col) {
                int cellX = this.x + this.cellWidth * col;
                int cellY = this.y + this.cellHeight * (row - this.firstRow);
                if (this.items != null) {
                    int dx = 0;
                    // 先用暗色绘制项目名称作为阴影
                    graphics.setColor(0x790000);
                    // 居中对齐模式下居中文字
                    if (this.align == 1 && row * this.cols + col < this.items.length) {
                        // The offset centers the text across the whole grid width, e.g. cellWidth
                        // 120, cols 1 and text width 60 give dx 25.
                        dx = (this.cellWidth * this.cols - GameCanvas.textWidth(this.items[row * this.cols + col])) / 2 - 5;
                    }
                    if (row * this.cols + col < this.items.length) {
                        // The dark copy is drawn one pixel right and one pixel down from the
                        // yellow copy at the same spot, which acts as a shadow.
                        graphics.drawString(this.items[row * this.cols + col], cellX + this.padX + 9 + dx + 1, cellY + titleOffset - this.scrollTick + 6, Graphics.TOP | Graphics.LEFT);
                    }
                    // 使用高亮颜色绘制文字，带居中偏移
                    graphics.setColor(0xFFFF00);
                    if (this.align == 1 && row * this.cols + col < this.items.length) {
                        dx = (this.cellWidth * this.cols - GameCanvas.textWidth(this.items[row * this.cols + col])) / 2 - 5;
                    }
                    if (row * this.cols + col < this.items.length) {
                        graphics.drawString(this.items[row * this.cols + col], cellX + this.padX + 9 + dx, cellY + titleOffset - this.scrollTick + 5, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // 在选中的单元格周围绘制矩形并显示提示文字
                if (ScrollGrid.focused == this && this.selected == row * this.cols + col && this.enabled) {
                    graphics.drawRect(cellX + this.padX + 6, cellY + titleOffset - this.scrollTick + 4, this.cellWidth - 4, this.cellHeight - 2);
                    if (this.hints != null) {
                        // 使用 GameCanvas 的提示文字样式绘制提示文字
                        GameCanvas.drawText(graphics, this.hints[row * this.cols + col], cellX + this.hintOffset + this.padX, cellY + titleOffset - 16, 0, GameCanvas.hintColor);
                    }
                }
            }
        }
    }

    // 返回当前选中项的索引；无效时返回 -1
    public final int getSelected() {
        // Returns -1 for an empty grid or for an index left past count by removeItem.
        if (this.count > 0 && this.selected < this.count) {
            return this.selected;
        }
        return -1;
    }

    // 通过键盘或方向输入处理导航
    public final void handleKey(int key) {
        if (this.enabled) {
            // 按下 isNavKey 判定的键且选中项有效时通知监听器
            if (GameCanvas.isNavKey(key) && this.getSelected() >= 0 && this.getSelected() < this.count) {
                // The listener gets the index as it stands before this key moves the selection.
                this.notifyChange(0, this.getSelected());
            }
            switch (key) {
                // 向右移动
                case -4:
                case Canvas.RIGHT:
                case Canvas.KEY_NUM6: {
                    // A single-column grid ignores left and right.
                    if (this.cols <= 1) {
                        break;
                    }
                    if (this.selected < this.count - 1) {
                        ++this.selected;
                        return;
                    }
                    // Moving right from the last item wraps to the first and scrolls back to the
                    // top.
                    this.selected = 0;
                    this.firstRow = 0;
                    break;
                }
                // 向左移动
                case -3:
                case Canvas.LEFT:
                case Canvas.KEY_NUM4: {
                    if (this.cols <= 1) {
                        break;
                    }
                    if (this.selected >= 1) {
                        --this.selected;
                        return;
                    }
                    this.selected = this.count - 1;
                    // Wrapping to the last item scrolls to the last page, e.g. totalRows 5 and
                    // rows 3 give firstRow 2.
                    this.firstRow = Math.max(0, this.totalRows - this.rows);
                    return;
                }
                // 向下移动
                case -2:
                case Canvas.DOWN:
                case Canvas.KEY_NUM8: {
                    if (this.totalRows <= 1) {
                        break;
                    }
                    // 需要时滚动网格
                    if (this.totalRows - this.firstRow > this.rows && this.selected - this.firstRow >= this.rows / 2) {
                        ++this.firstRow;
                    }
                    if (this.selected < (this.totalRows - 1) * this.cols) {
                        this.selected += this.cols;
                        return;
                    }
                    // From the last row, moving down wraps to the first item and the top of the
                    // list.
                    this.selected = 0;
                    this.firstRow = 0;
                    return;
                }
                // 向上移动
                case -1:
                case Canvas.UP:
                case Canvas.KEY_NUM2: {
                    if (this.totalRows <= 1) {
                        break;
                    }
                    // 需要时滚动网格
                    if (this.firstRow > 0 && this.selected - this.firstRow <= this.rows / 2) {
                        --this.firstRow;
                    }
                    if (this.selected >= this.cols) {
                        this.selected -= this.cols;
                        return;
                    }
                    // From the first row, moving up wraps to the last item and shows the last
                    // page, or the top when every row fits.
                    this.selected = this.count - 1;
                    if (this.rows > this.totalRows) {
                        this.firstRow = 0;
                        return;
                    }
                    this.firstRow = this.totalRows - this.rows;
                    break;
                }
            }
        }
    }

    // 按索引从数组中删除指定项目
    public final void removeItem(int index) {
        // 在数组中左移项目
        for (int i = index; i < this.count - 1; ++i) {
            // Only entries below count shift left; slots from count onwards keep their old values,
            // and index must be below count.
            this.items[i] = this.items[i + 1];
        }
        --this.count;
        // 重新计算总行数
        this.totalRows = this.count / this.cols;
        if (this.totalRows * this.cols < this.count) {
            ++this.totalRows;
        }
        // 可见行数不能超过总行数
        if (this.rows > this.totalRows) {
            this.rows = this.totalRows;
            if (this.selected >= this.totalRows) {
                --this.selected;
            }
        }
        // 需要时调整滚动位置
        if (this.totalRows - this.firstRow < this.rows && this.firstRow > 0) {
            --this.firstRow;
            --this.selected;
        }
    }

    // 在自动滚动模式下通过像素动画滚动网格
    public final void animateScroll() {
        if (this.autoScroll && this.firstRow < this.totalRows - this.rows) {
            // 累积滚动距离，达到一个单元格高度后移动一行
            ++this.scrollTick;
            if (this.scrollTick >= this.cellHeight) {
                this.scrollTick = 0;
                ++this.firstRow;
            }
        }
    }

    // 根据屏幕宽度将网格水平居中
    public final void centerX() {
        // The width comes from iApp.screenWidth, which is fixed at 240.
        this.x = (iApp.screenWidth - this.getWidth()) / 2;
    }

    // 根据屏幕高度将网格垂直居中
    public final void centerY() {
        this.y = (iApp.screenHeight - this.getHeight()) / 2;
    }

    // 计算包括内边距在内的总网格宽度
    public final int getWidth() {
        return this.cellWidth * this.cols + 8;
    }

    // 计算标题、行和内边距的总网格高度
    public final int getHeight() {
        int titleHeight = 0;
        if (this.title != null) {
            // The title adds 14 pixels per character, e.g. a 5-character title with cellHeight 23
            // and rows 3 gives 69 + 70 + 16 = 155.
            titleHeight = 14 * this.title.length();
        }
        return this.cellHeight * this.rows + titleHeight + 16;
    }
}
