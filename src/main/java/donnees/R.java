package donnees;

public class R {
	public int code;
	public int param;
	public String s;
	
	public R(int c, int p, String s)
	{
		this.code = c;
		this.param = p;
		this.s = s;
	}
	
}
