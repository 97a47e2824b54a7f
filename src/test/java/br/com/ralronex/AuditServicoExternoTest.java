/*
 * Integration tests that check, against a reachable RabbitMQ broker, what calls to
 * @AuditServicoExterno methods publish to the AUDITORIA_SERVICO_EXTERNO_TOPIC exchange. Each test
 * declares its own queue bound with '#'. When headers matter, it binds a mock servlet request to
 * the thread. It then calls ClienteTeste or the wrapper and reads one message per call through
 * receber. Because the bound request is shared thread state, limparRequisicao must reset it after
 * every test.
 */
package br.com.ralronex;

import br.com.ralronex.audit.annotation.AuditServicoExterno;
import br.com.ralronex.audit.domain.AuditServicoExternoConfig;
import br.com.ralronex.audit.dto.ServicoExternoAuditoriaDTO;
import br.com.ralronex.audit.dto.TipoServicoExterno;
import br.com.ralronex.audit.utils.TokenReaderUtils;
import br.com.ralronex.core.utils.SecurityUtils;
import br.com.ralronex.outbox.publisher.RabbitMessageSender;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.skyscreamer.jsonassert.JSONAssert;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.StaticListableBeanFactory;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpMethod;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(properties = "multitenant.console.modulo=financeiro")
@ExtendWith(OutputCaptureExtension.class)
class AuditServicoExternoTest {

    @Autowired
    private ClienteTeste cliente;
    @Autowired
    private ServicoExternoAuditoriaWrapper wrapper;
    @Autowired
    private RabbitTemplate rabbitTemplate;
    @Autowired
    private AmqpAdmin admin;
    @Autowired
    private ObjectMapper objectMapper;

    /**
     * The empty name, with durable false and exclusive true, makes the broker assign a name, which
     * is later read through getActualName. The queue is dropped along with its connection. JUnit
     * creates a new instance per test, so each test gets its own queue.
     */
    private final Queue fila = new Queue("", false, true, false);

    @BeforeEach
    void declararFila() {
        final TopicExchange topico = new TopicExchange("AUDITORIA_SERVICO_EXTERNO_TOPIC");
        admin.declareExchange(topico);
        admin.declareQueue(fila);
        // The '#' binding key matches every routing key, so events are captured whatever tenant
        // they are routed under.
        admin.declareBinding(BindingBuilder.bind(fila).to(topico).with("#"));
    }

    @AfterEach
    void limparRequisicao() {
        // Unbinds the mock request so that headers from one test never reach the next; the last
        // test starts by expecting no request at all.
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void chamadaNaRequisicaoPublicaAuditoria() throws Exception {
        final MockHttpServletRequest requisicao = requisicao("Bearer " + token());
        requisicao.addHeader("TENANT_ID", "tenant-1");
        requisicao.addHeader("Referer", "/tela");
        requisicao.addHeader("APP_MODULO", "OXY_UNKNOWN");
        requisicao.addHeader("APPLICATION", "portal");

        assertEquals("123/2024", cliente.consultar("123", 2024));

        // Expected values trace back to the request. Username joao, clientId app-web and
        // impersonatorId 7 come from the token claims. activeView comes from Referer, since no
        // ACTIVE_VIEW header is set yet. parametrosConsulta is a JSON string keyed by parameter
        // names. operacao, left empty in the annotation, is expected as the method name.
        final Message mensagem = receber("{servico:SEI,operacao:consultar,endpointUrl:'/processos',metodoHttp:GET,"
                + "parametrosConsulta:'{\"numero\":\"123\",\"ano\":2024}',sucesso:true,username:joao,"
                + "impersonatorId:'7',clientId:app-web,activeView:'/tela',application:portal,modulo:OXY_UNKNOWN,"
                + "ipAcesso:'" + requisicao.getRemoteAddr() + "'}");
        // The TENANT_ID value is expected as the message's routing key.
        assertEquals("tenant-1", mensagem.getMessageProperties().getReceivedRoutingKey());

        // Once ACTIVE_VIEW is present, it is expected to win over Referer; changing APP_MODULO to
        // compras still leaves modulo as OXY_UNKNOWN.
        requisicao.addHeader("ACTIVE_VIEW", "consulta");
        requisicao.removeHeader("APP_MODULO");
        requisicao.addHeader("APP_MODULO", "compras");
        cliente.consultar("123", 2024);
        receber("{activeView:consulta,modulo:OXY_UNKNOWN,sucesso:true}");
    }

    @Test
    void chamadaQueFalhaRepassaExcecaoEPublicaErro() throws Exception {
        // The original exception must reach the caller, and the event must carry sucesso false and
        // the exception's class name.
        assertThrows(IllegalArgumentException.class, () -> cliente.consultar(" ", 2024));
        receber("{sucesso:false,codigoErro:java.lang.IllegalArgumentException}");

        assertThrows(IOException.class, () -> cliente.baixar("doc-1"));
        // For a checked exception, the test also expects the message doc-1 as mensagemErro and a
        // stack trace in the body, recognised by a frame from this package.
        final Message mensagem = receber("{operacao:download,sucesso:false,codigoErro:java.io.IOException,"
                + "mensagemErro:doc-1}");
        assertTrue(new String(mensagem.getBody(), StandardCharsets.UTF_8).contains("at br.com.ralronex."));
    }

    @Test
    void executarComAuditoriaGuardaRespostaSoQuandoPedido() throws Exception {
        // One builder is reused, so the second build differs from the first only in
        // guardarResposta; no request is bound in this test.
        final var config = AuditServicoExternoConfig.builder().servico(TipoServicoExterno.INFOCONV);

        assertEquals(List.of(1), wrapper.executarComAuditoria(config.guardarResposta(true).build(), () -> List.of(1)));
        receber("{responseData:'[1]',modulo:OXY_UNKNOWN}");

        wrapper.executarComAuditoria(config.guardarResposta(false).build(), () -> List.of(1));
        receber("{responseData:null}");
    }

    @Test
    void enviarMensagemSemBrokerRegistraErroSemLancar(final CapturedOutput saida) {
        // Nothing listens on port 1 of localhost, so every publish through this sender fails to
        // connect.
        final var semBroker = new RabbitMessageSender(new RabbitTemplate(new CachingConnectionFactory("localhost", 1)));

        // The wrapper is built by hand from a one-bean provider, an empty MockEnvironment and the
        // context's ObjectMapper; enviarMensagem must log the failure instead of throwing.
        new ServicoExternoAuditoriaWrapper(new StaticListableBeanFactory(Map.of("sender", semBroker))
                .getBeanProvider(RabbitMessageSender.class), objectMapper, new MockEnvironment())
                .enviarMensagem(ServicoExternoAuditoriaDTO.builder().build());

        assertTrue(saida.getOut().contains("Erro ao publicar mensagem de auditoria"));
    }

    @Test
    void semRequisicaoSemBearerOuTokenInvalidoUsuarioEClaimsNulos() {
        assertNull(SecurityUtils.getUsername());
        final MockHttpServletRequest requisicao = requisicao("Basic dXNlcjpzZW5oYQ==");
        assertNull(TokenReaderUtils.getStringClaim("clientId"));
        requisicao.removeHeader("Authorization");
        // Two segments that do not decode to a token must also yield nulls rather than an
        // exception.
        requisicao.addHeader("Authorization", "Bearer abc.def");
        assertNull(SecurityUtils.getUsername());
        assertNull(TokenReaderUtils.getStringFromMapClaim("impersonator", "id"));
    }

    /**
     * Binds the request to the current thread before returning it; later header edits on the
     * returned object are seen because that same instance stays bound.
     */
    private static MockHttpServletRequest requisicao(final String autorizacao) {
        final MockHttpServletRequest requisicao = new MockHttpServletRequest();
        requisicao.addHeader("Authorization", autorizacao);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(requisicao));
        return requisicao;
    }

    /**
     * Builds a compact JWS: base64url without padding for a header and the claims, followed by a
     * fixed third segment.
     */
    private static String token() {
        final Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        final String claims = "{\"preferred_username\":\"joao\",\"clientId\":\"app-web\","
                + "\"impersonator\":{\"id\":\"7\",\"username\":\"admin\"}}";
        return base64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".assinatura";
    }

    private Message receber(final String esperado) throws JSONException {
        // Waits up to 10 seconds for the next message on this test's queue.
        final Message mensagem = rabbitTemplate.receive(fila.getActualName(), 10000);
        // Lenient mode checks only the fields listed in esperado, so extra event fields do not
        // fail the test.
        JSONAssert.assertEquals(esperado, new String(mensagem.getBody(), StandardCharsets.UTF_8), false);
        return mensagem;
    }

    @SpringBootApplication(scanBasePackages = "br.com.ralronex")
    @Import(ClienteTeste.class)
    static class AplicacaoTeste {
    }

    /**
     * Target bean for the tests: consultar succeeds unless the number is blank, and baixar always
     * throws an IOException that carries the document id.
     */
    static class ClienteTeste {

        @AuditServicoExterno(servico = TipoServicoExterno.SEI, endpoint = "/processos", httpMethod = HttpMethod.GET)
        public String consultar(final String numero, final Integer ano) {
            if (numero.isBlank()) {
                throw new IllegalArgumentException("número vazio");
            }
            return numero + "/" + ano;
        }

        @AuditServicoExterno(servico = TipoServicoExterno.INFOCONV, operacao = "download",
                endpoint = "/documentos", httpMethod = HttpMethod.POST)
        public String baixar(final String documento) throws IOException {
            throw new IOException(documento);
        }
    }
}
