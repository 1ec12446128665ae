import java.io.Reader;

public interface MarkupParser 
{
	public void parse(Reader in);//解析标记文档
	public String getElementName();//当前元素名
	public String getValue();//当前值
	public int getCount();//属性总数
	public String getItemAt(int p);//位置p处的属性名称
	public String getTextAt(int p);//位置p处的属性值
	/**
	 * No comment in the file gives its meaning.
	 */
	public int getLength();
	public int getDepth() ;//节点深度
	public String getCurrentText() ;
}
