// Stand-in for mx.cofac.httpclassloader.servlet.HttpClassloaderServlet (the maker's http class
// loader, served by no registry): answers GET /<path> with the bytes of the class or resource that
// its ClasspathProvider finds, or 404.
package mx.cofac.httpclassloader.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mx.cofac.httpclassloader.provider.ClasspathProvider;

public class HttpClassloaderServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private ClasspathProvider classpathProvider;

	public void setClasspathProvider(ClasspathProvider classpathProvider) {
		this.classpathProvider = classpathProvider;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = request.getPathInfo();
		if (path != null && path.startsWith("/")) {
			path = path.substring(1);
		}
		byte[] content = (path == null || path.isEmpty() || path.contains("..")) ? null : classpathProvider.findResource(path);
		if (content == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		response.setContentType("application/octet-stream");
		response.setContentLength(content.length);
		response.getOutputStream().write(content);
	}
}
