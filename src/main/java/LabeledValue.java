// 标签化数值对：名称和对应的整数值
public final class LabeledValue {

    // 显示名称
    public String label;
    // 对应的数量
    public int count;
}
